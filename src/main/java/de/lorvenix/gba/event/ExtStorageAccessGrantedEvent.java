package de.lorvenix.gba.event;

/**
 * Storage access was granted.
 */
public class ExtStorageAccessGrantedEvent {
}

package de.lorvenix.gba.event;

/**
 * Camera and storage access were granted.
 */
public class CameraAccessGrantedEvent {
}

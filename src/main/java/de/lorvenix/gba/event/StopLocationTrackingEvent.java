package de.lorvenix.gba.event;

/**
 * Ends the location updates that a RequestLocationEvent started.
 */
public class StopLocationTrackingEvent {
}

/*
 * Carries one location update that MainActivity4 posts on the event bus.
 */
package de.lorvenix.gba.event;

import android.location.Location;

/**
 * A new position fix.
 */
public class LocationUpdateEvent {
    public final Location location;

    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}

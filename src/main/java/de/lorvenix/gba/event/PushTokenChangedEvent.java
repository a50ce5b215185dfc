package de.lorvenix.gba.event;

/**
 * A new push token, to be handed to the server.
 */
public class PushTokenChangedEvent {
    /**
     * Stored as given; the constructor checks neither null nor empty.
     */
    public final String token;

    public PushTokenChangedEvent(String token) {
        this.token = token;
    }
}

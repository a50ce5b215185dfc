package de.lorvenix.gba.event;

/**
 * Asks the main activity for position updates, by GPS and, where useNetworkProvider is set, by network too.
 */
public class RequestLocationEvent {
    public final boolean useNetworkProvider;

    /**
     * Default is GPS only; the network provider is added only on request.
     */
    public RequestLocationEvent() {
        this(false);
    }

    public RequestLocationEvent(boolean useNetworkProvider) {
        this.useNetworkProvider = useNetworkProvider;
    }
}

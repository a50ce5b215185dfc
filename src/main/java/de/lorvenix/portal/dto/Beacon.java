package de.lorvenix.portal.dto;

/**
 * A configured beacon; proximity is immediate, near or far, and the message "clear" marks the
 * beacon that wipes the stored beacon data.
 */
public class Beacon {
    /**
     * The internal id that Beacons.map and extId2intIdMap refer to.
     */
    private String id;
    private String name;
    private String message;
    private String proximity;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getProximity() {
        return proximity;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

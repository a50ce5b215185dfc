package de.tellavio.component.member;

import java.util.List;

/**
 * A member profile; the devices associated with it, and the code that associates one more.
 */
public class UserProfile {
    private String activationCode;
    private List<String> deviceIds;

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Returns the field itself, not a copy; null when it was never filled.
     */
    public List<String> getDeviceIds() {
        return deviceIds;
    }
}

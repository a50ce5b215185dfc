package de.tellavio.component.member;

/**
 * Asks the profile fragment to associate the profile with this device by an activation code.
 */
public class ProfileActivationRequest {
    /**
     * The code to send; nothing here checks it for null or blank.
     */
    public String activationCode;
}

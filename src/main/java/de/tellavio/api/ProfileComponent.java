package de.tellavio.api;

import de.tellavio.component.member.UserProfile;

/**
 * A user profile component: its dynamic page and whether profiles are activated by code.
 */
public class ProfileComponent {
    /**
     * None of these fields has a setter; each is null or false until filled reflectively.
     */
    private String dynamicPageUrl;
    /**
     * When true, a device joins a profile by entering its activation code.
     */
    private boolean codeActivation;
    private UserProfile userProfile;

    public String getDynamicPageUrl() {
        return dynamicPageUrl;
    }

    public boolean isCodeActivation() {
        return codeActivation;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}

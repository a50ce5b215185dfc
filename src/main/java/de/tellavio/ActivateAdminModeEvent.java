package de.tellavio;

/**
 * An admin sign-in succeeded: admin mode goes on; preview tells whether it was a preview app's.
 */
public class ActivateAdminModeEvent {
    /**
     * Lets listeners tell a preview app's sign-in from a regular one.
     */
    public final boolean preview;

    public ActivateAdminModeEvent(boolean preview) {
        this.preview = preview;
    }
}

package de.lorvenix.gba;

/**
 * Build information shown beside the app version.
 */
public class Build {
    private static final String BUILD_INFO = "(Build 1)";

    /**
     * Always the same constant; nothing changes it at run time.
     */
    public static String getBuildInfo() {
        return BUILD_INFO;
    }
}

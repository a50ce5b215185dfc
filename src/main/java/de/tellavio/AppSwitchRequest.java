/*
 * An immutable request that names the target app by id, name and splash icon URL, together with
 * the main activity it came from.
 */
package de.tellavio;

import de.lorvenix.gba.component.GbaMainActivity;

/**
 * Asks the preview app to become another app.
 */
public class AppSwitchRequest {
    public final String appId;
    public final String appName;
    public final String splashIconUrl;
    public final GbaMainActivity activity;

    public AppSwitchRequest(String appId, String appName, String splashIconUrl, GbaMainActivity activity) {
        this.appId = appId;
        this.appName = appName;
        this.splashIconUrl = splashIconUrl;
        this.activity = activity;
    }
}

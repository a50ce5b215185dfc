package de.lorvenix.gba.push;

import android.app.PendingIntent;

import java.net.URL;

/**
 * A push message with an image, shown off the main thread because the image is loaded first.
 */
public class AsyncPushNotification {
    /**
     * Public and unchecked; every field may be null except the two flags, which default to false.
     */
    public String message;
    public boolean playSound;
    public URL imageURL;
    public PendingIntent pIntent;
    public String soundId;
    public boolean isChatRelated;
}

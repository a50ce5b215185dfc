package de.lorvenix.gba.push;

import android.app.PendingIntent;

import de.lorvenix.gba.GbaApplication;

import java.net.URL;

/**
 * Puts a push message into the notification tray.
 */
public interface NotificationUtilInterface {

    /**
     * @param image a picture to show with the message, or null; it is loaded here, so call this
     *              off the main thread when one is given
     */
    void showNotification(GbaApplication application, String message, boolean playSound, String soundId, PendingIntent pendingIntent, URL image, boolean chatRelated);
}

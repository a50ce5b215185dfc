/*
 * Builds a system notification for a push message and posts it, loading an optional image on the
 * calling thread. The builder comes from createBuilder, which a subclass can replace.
 * showNotification then sets the title, text, icons and tap intent. It picks a big-picture style
 * when the image decodes and big text otherwise, and posts under one of two fixed ids.
 */
package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;

import java.io.InputStream;
import java.net.URL;

public class NotificationUtilImpl16 implements NotificationUtilInterface {

    /**
     * A later push of the same kind replaces the one shown under its id, so at most one chat and
     * one other push notification are visible at a time.
     */
    static final int PUSH_NOTIFICATION_ID = 1;
    static final int CHAT_NOTIFICATION_ID = 2;

    protected Notification.Builder createBuilder(GbaApplication application, boolean playSound) {
        Notification.Builder builder = new Notification.Builder(application);
        if (playSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        return builder;
    }

    @Override
    public void showNotification(GbaApplication application, String message, boolean playSound, String soundId, PendingIntent pendingIntent, URL image, boolean chatRelated) {
        Notification.Builder builder = createBuilder(application, playSound)
                .setContentTitle(application.getAppName())
                .setContentText(message)
                .setSmallIcon(R.drawable.app_icon)
                .setLargeIcon(application.getAppIcon())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        Notification.Style style = new Notification.BigTextStyle().bigText(message);
        // A URL that fails to open or decode is only logged; the notification still goes out with
        // the big-text style.
        if (image != null) {
            try (InputStream in = image.openStream()) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                if (picture != null) {
                    style = new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message);
                }
            } catch (Exception e) {
                Log.e(NotificationUtilImpl16.class.getSimpleName(), "image " + image, e);
            }
        }
        builder.setStyle(style);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(chatRelated ? CHAT_NOTIFICATION_ID : PUSH_NOTIFICATION_ID, builder.build());
    }
}

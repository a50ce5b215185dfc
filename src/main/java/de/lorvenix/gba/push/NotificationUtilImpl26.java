/*
 * Gives Android 8 and later notifications a channel, "push" or "push_silent" by playSound, and
 * replaces the parent's builder, so DEFAULT_SOUND is never set and sound follows the channel
 * instead.
 */
package de.lorvenix.gba.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import de.lorvenix.gba.GbaApplication;

/**
 * From Android 8 on, notifications go through a channel; sound is a property of the channel.
 */
@TargetApi(26)
public class NotificationUtilImpl26 extends NotificationUtilImpl16 {

    @Override
    protected Notification.Builder createBuilder(GbaApplication application, boolean playSound) {
        String channelId = playSound ? "push" : "push_silent";
        NotificationChannel channel = new NotificationChannel(channelId, application.getAppName(),
                playSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
        // A new channel starts with the default notification sound, so the silent one has its
        // sound cleared.
        if (!playSound) {
            channel.setSound(null, null);
        }
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new Notification.Builder(application, channelId);
    }
}

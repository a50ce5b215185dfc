/*
 * Receives Firebase push tokens and messages. A new token is persisted and announced on the
 * application event bus. Incoming messages are dropped unless their appId matches the app and push
 * messages are enabled. Command messages become PushCommand events; all others become a
 * notification that opens SplashScreen. That notification goes through an AsyncPushNotification
 * event when a valid image URL is present, or directly through a notification helper chosen by API
 * level.
 */
package de.tellavio.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.push.NotificationUtilInterface;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.StringUtils;

import io.paperdb.Paper;

import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The token is stored in the "config" book before the event is posted, so listeners
        // reading the store see the new value.
        Paper.book("config").write("pushToken",token);
        ((GbaApplication) getApplication()).getEventBus().post(new PushTokenChangedEvent(token));
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d(MyFcmListenerService.class.getSimpleName(), ">> received push notification");
        GbaApplication application = (GbaApplication) getApplicationContext();
        String appId = data.get("appId");

        // A message with no appId is dropped as well, since equals(null) is false.
        if (!application.getAppId().equals(appId)) {
            return;
        }
        // Defaults to true when the user setting was never stored.
        boolean isEnabled = Paper.book().read("push_messages_accepted", true);
        if (!isEnabled) {
            return;
        }

        String message = data.get("message");
        String componentId = data.get("componentId");
        String playSound = data.get("sound");
        String chatChannelId = data.get("chatChannelId");
        String imageUrl = data.get("imageUrl");
        String soundId = data.get("soundId");

        // The mere presence of a "command" key decides this path; the command text comes from the
        // "message" field, and no notification is shown.
        if (data.containsKey("command")) {
            PushCommand command = new PushCommand();
            command.setCommand(message);
            command.setComponentId(componentId);
            application.getEventBus().post(command);
            return;
        }

        // normal push notification. add to tray
        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        if (componentId != null)
            intent.putExtra("componentId", componentId);
        if (chatChannelId != null) {
            // The chat channel id is kept in a Paper book rather than as an intent extra.
            Paper.book("pushNotificationInput").write("chatChannelId", chatChannelId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are updated, so the latest componentId applies to all of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        URL image = null;
        if (StringUtils.isNotBlank(imageUrl)) {
            // A malformed URL throws before image is assigned; the error is logged and the direct
            // path below runs with image null.
            try {
                image = new URL(imageUrl);
                AsyncPushNotification push = new AsyncPushNotification();
                push.message = message;
                // Any sound value at all, whatever its content, turns sound on.
                push.playSound = playSound != null;
                push.imageURL = image;
                push.pIntent = pendingIntent;
                push.soundId = soundId;
                push.isChatRelated = chatChannelId != null;
                application.getEventBus().post(push);
                return;
            } catch (Exception e) {
                Log.e(MyFcmListenerService.class.getSimpleName(), e.getMessage());
            }
        }

        NotificationUtilInterface notificationUtil;
        // Android O (API 26) and later use the 26 helper; older versions use the 16 helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationUtil = new NotificationUtilImpl26();
        } else {
            notificationUtil = new NotificationUtilImpl16();
        }
        notificationUtil.showNotification(application, message, playSound != null, soundId, pendingIntent, image, chatChannelId != null);
    }
}

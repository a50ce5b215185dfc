/*
 * Robolectric tests for how the app's Firebase messaging service handles a new token and incoming
 * data messages. Each test builds the service fresh and reads what it posted through the shadow of
 * the real notification manager. The test object registers itself on the app's event bus, so
 * command pushes, which show no notification, end up in a list that the test can count. The push
 * helper turns flat key/value arguments into a RemoteMessage, and the fake portal from
 * AppTestSupport records the tokens that reach the server.
 */
package de.lorvenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.push.PushCommand;
import de.tellavio.fcm.MyFcmListenerService;
import io.paperdb.Paper;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Filled by onEvent with every PushCommand the event bus delivers; only the command test reads
     * it.
     */
    final List<Object> posted = new ArrayList<>();
    GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
    MyFcmListenerService service;
    ShadowNotificationManager nm;

    public void onEvent(PushCommand c) { posted.add(c); }

    @Before
    public void start() {
        AppTestSupport.portal();
        // Registration must happen before any push; without it, command events are never added to
        // posted.
        app.getEventBus().register(this);
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Shadow of the real notification manager, so size() and getAllNotifications() show
        // exactly what the service posted.
        nm = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Arguments alternate key and value, for example push("appId", "a", "message", "b") gives
     * {appId=a, message=b}; an odd count throws ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void tokenReachesServerAndPushShowsNotificationOpeningComponent() {
        // Firebase hands tokens and messages to the app's service for its action
        assertEquals(MyFcmListenerService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        // The token must be stored locally in the Paper book "config" and also reach the portal;
        // the portal side is polled with waitFor because that request completes asynchronously.
        service.onNewToken("tok-1");
        assertEquals("tok-1", Paper.book("config").read("pushToken"));
        AppTestSupport.waitFor(() -> "tok-1".equals(AppTestSupport.portal().pushTokens.get(app.getPortalDeviceId())));

        // The message text becomes the notification text, and componentId travels in the content
        // intent that opens SplashScreen.
        push("appId", "lorvenix-demo", "message", "Hallo", "componentId", "web-1");
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Hallo", n.extras.getString("android.text"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("web-1", open.getStringExtra("componentId"));
    }

    @Test
    public void foreignDisabledAndCommandPushesShowNothing() {
        // An appId that differs from the one the other tests use is ignored and posts nothing.
        push("appId", "lorvenix-shop", "message", "x");
        // With the acceptance flag off in the default Paper book, even a push with a matching
        // appId posts nothing.
        Paper.book().write("push_messages_accepted", false);
        push("appId", "lorvenix-demo", "message", "x");
        assertEquals(0, nm.size());
        Paper.book().write("push_messages_accepted", true);
        // With acceptance restored, the "command" key turns the push into a single PushCommand
        // event on the bus instead of a notification.
        push("appId", "lorvenix-demo", "message", "reload", "command", "1");
        assertEquals(0, nm.size());
        assertEquals(1, posted.size());
    }

    @Test
    public void imagePushShowsPictureAsynchronously() throws Exception {
        // A tiny 8x8 PNG in a temp file, passed as a file URL, so loading the image needs no
        // network.
        File png = File.createTempFile("push", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        push("appId", "lorvenix-demo", "message", "Bild", "imageUrl", png.toURI().toURL().toString());
        // The notification appears only once the picture has loaded, so the test waits instead of
        // reading it at once.
        AppTestSupport.waitFor(() -> nm.size() == 1);
        assertNotNull(nm.getAllNotifications().get(0).extras.get("android.picture"));
    }
}

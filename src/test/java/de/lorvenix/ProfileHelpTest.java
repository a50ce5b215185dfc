/*
 * Robolectric tests of the profile and help screens, admin sign-in by scanned code, the push
 * switch and recreation of the main screen, run against the portal that AppTestSupport starts. A
 * scan is simulated by answering the capture activity's start-for-result with an intent carrying
 * SCAN_RESULT. frag and waitFor idle the main looper until network answers have arrived.
 */
package de.lorvenix;

import static de.lorvenix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.messaging.RemoteMessage;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.component.settings.NotificationSettings;
import de.lorvenix.gba.navigation.MainActivity4;
import de.tellavio.component.member.UserProfileFragment;
import de.tellavio.fcm.MyFcmListenerService;
import io.paperdb.Paper;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileHelpTest {

    /** The same app, built as a preview app (the preview_app resource is false). */
    public static class PreviewApp extends GbaApplication {
        @Override
        public boolean isPreviewApp() {
            return true;
        }
    }

    GbaApplication app() {
        return (GbaApplication) RuntimeEnvironment.getApplication();
    }

    <T extends Fragment> T frag(MainActivity4 main, Class<T> type) {
        // Waits until a fragment of the type is attached, then returns the first; it fails after
        // waitFor's 100 tries, which are 50 ms apart.
        waitFor(() -> main.getFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(main.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    static Intent scan(String code) {
        // A null code yields an intent whose SCAN_RESULT extra is null, used together with
        // RESULT_CANCELED.
        return new Intent().putExtra("SCAN_RESULT", code);
    }

    /**
     * Builds the fragment's own options menu and runs its prepare step; the tests read the
     * visibility of item 0, the Scan item, after that step.
     */
    MenuItem scanItem(MainActivity4 main, UserProfileFragment f) {
        RoboMenu menu = new RoboMenu(main);
        f.onCreateOptionsMenu(menu, main.getMenuInflater());
        f.onPrepareOptionsMenu(menu);
        return menu.getItem(0);
    }

    @Test
    public void profileScanAssociatesByCode() {
        MainActivity4 main = startMain("profile-1");
        UserProfileFragment f = frag(main, UserProfileFragment.class);
        waitFor(() -> String.valueOf(shadowOf(f.getWebView()).getLastLoadedUrl()).endsWith("/portal/pages/profil"));
        // The order is cancelled, unknown, then valid. The checks below expect exactly one toast,
        // for the unknown code, and one dialog, for the success, so a cancelled scan shows
        // neither.
        for (String code : new String[] {null, "LVX-UNBEKANNT", "LVX-PROFIL-4711"}) { // null: cancelled
            MenuItem item = scanItem(main, f);
            assertTrue(item.isVisible());
            ((org.robolectric.fakes.RoboMenuItem) item).click();
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivityPortrait.class.getName(), started.getComponent().getClassName());
            shadowOf(main).receiveResult(started, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, scan(code));
        }
        waitFor(() -> "Unbekannter Aktivierungscode".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(portal().profileDevices.get("profile-1").contains(app().getPortalDeviceId()));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        assertEquals(main.getString(R.string.userprofile_qr_code_activation_success), msg.getText().toString());
        // reopened, the profile lists this device: no Scan item
        openMenu(main, 1);
        UserProfileFragment again = frag(main, UserProfileFragment.class);
        // A new fragment instance, so the hidden Scan item reflects the reloaded profile rather
        // than the old fragment's state.
        assertNotSame(f, again);
        waitFor(() -> shadowOf(again.getWebView()).getLastLoadedUrl() != null);
        assertFalse(scanItem(main, again).isVisible());
    }

    @Test
    public void helpShowsPinMailsAndActivatesAdminByCode() {
        MainActivity4 main = startMain("help-1");
        HelpFragment f = frag(main, HelpFragment.class);
        View v = f.getView();
        // The PIN expected on screen is the one the portal holds for this device id.
        String id = app().getPortalDeviceId(), pin = portal().devices.get(id).get("pin").getAsString();
        waitFor(() -> pin.equals(((TextView) v.findViewById(R.id.helpcomponent_pin)).getText().toString()));
        assertEquals("Version 1.0 (Build 1)", ((TextView) v.findViewById(R.id.helpcomponent_revision)).getText());
        // Before any scan, the admin panel is gone.
        assertEquals(View.GONE, v.findViewById(R.id.helpcomponent_admin_mode).getVisibility());
        v.findViewById(R.id.helpcomponet_email_button).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains("PIN: " + pin) && subject.contains(id));
        // Another app's code goes first, then an unknown code, then this app's own code. When the
        // unknown code's error toast appears, admin mode is still off. Only the last code signs
        // in.
        for (String token : new String[] {"lvx-shop-admin-91c2e4", "lvx-unbekannt", "lvx-demo-admin-7f3a9c"}) {
            v.findViewById(R.id.helpcomponet_admin_switch).performClick();
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivityPortrait.class.getName(), started.getComponent().getClassName());
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, scan(token));
            if (token.equals("lvx-unbekannt")) {
                waitFor(() -> "Fehler beim Verarbeiten des Login-Codes!".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(app().isAdminMode());
            }
        }
        waitFor(() -> main.getString(R.string.helpfragment_login_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(portal().adminDevices.contains(id));
        waitFor(() -> app().isAdminMode());
        assertEquals("lorvenix-demo", app().getAppId()); // another app's code switches only a preview app
    }

    /**
     * Taps the admin switch and answers the capture activity it starts with a successful scan of
     * the token.
     */
    void adminScan(MainActivity4 main, HelpFragment f, String token) {
        f.getView().findViewById(R.id.helpcomponet_admin_switch).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scan(token));
    }

    @Test
    @Config(application = PreviewApp.class)
    public void previewAppAdminsItselfAndSwitchesToOtherApp() {
        MainActivity4 main = startMain("help-1");
        HelpFragment f = frag(main, HelpFragment.class);
        View admin = f.getView().findViewById(R.id.helpcomponent_admin_mode);
        // In a preview app, the app's own code turns admin mode on, which shows the admin panel,
        // and registers the device as an admin.
        adminScan(main, f, "lvx-demo-admin-7f3a9c");
        waitFor(() -> admin.getVisibility() == View.VISIBLE);
        assertTrue(portal().adminDevices.contains(app().getPortalDeviceId()));
        // Another app's code then switches the app. Its id changes, and the user name becomes one
        // starting with "temp-". The splash screen restarts and leads to a main screen with the
        // other app's title.
        adminScan(main, f, "lvx-shop-admin-91c2e4");
        waitFor(() -> "lorvenix-shop".equals(app().getAppId()));
        assertTrue(app().getPortalUserName().startsWith("temp-"));
        Intent splash = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The splash screen is built by hand because Robolectric records started activities
        // without creating them.
        Robolectric.buildActivity(SplashScreen.class, splash).setup();
        MainActivity4 shop = Robolectric.buildActivity(MainActivity4.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        waitFor(() -> "Lorvenix Shop".equals(shop.getTitle().toString()));
    }

    @Test
    public void pushSwitchStopsNotifications() {
        MainActivity4 main = startMain("help-1");
        // NotificationSettings' root view is the switch itself; it starts checked, so pushes are
        // accepted by default.
        SwitchCompat sw = (SwitchCompat) frag(main, NotificationSettings.class).getView();
        assertTrue(sw.isChecked());
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The same message is delivered twice: once with the switch off and once with it back on.
        RemoteMessage push = new RemoteMessage("sender", Map.of("appId", "lorvenix-demo", "message", "Hallo"));
        var shown = shadowOf(main.getSystemService(android.app.NotificationManager.class));
        sw.performClick();
        // Switching off stores false in Paper's default book under push_messages_accepted, and the
        // next push shows nothing.
        assertEquals(false, Paper.book().read("push_messages_accepted"));
        fcm.onMessageReceived(push);
        assertTrue(shown.getAllNotifications().isEmpty());
        sw.performClick();
        fcm.onMessageReceived(push);
        // Once the switch is back on, the same push appears with its message as the notification
        // text.
        assertEquals("Hallo", shown.getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void recreatedMainScreenShowsOneProfile() {
        // Started here because this test builds MainActivity4 directly instead of through
        // startMain.
        portal();
        ActivityController<MainActivity4> c = Robolectric.buildActivity(MainActivity4.class,
                new Intent(app(), MainActivity4.class).putExtra("componentId", "profile-1")).setup();
        frag(c.get(), UserProfileFragment.class);
        c.recreate(); // e.g. rotation, or HelpFragment's portrait request on a landscape device
        MainActivity4 main = c.get();
        waitFor(() -> main.getTitle().toString().equals("Lorvenix Demo"));
        waitFor(() -> shadowOf(frag(main, UserProfileFragment.class).getWebView()).getLastLoadedUrl() != null);
        // Builds the activity's whole options menu, fragments included, through the panel
        // callbacks. A second profile fragment left over from recreation would add another Scan
        // item and give 7.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals(6, menu.size()); // 5 components + one Scan
    }
}

// Starts the app the way Android would, for a look at it without a device: the portal server
// stand-in on its loopback port, then the launcher activity SplashScreen under Robolectric (the
// host), then the main activity that it starts. Prints what the main screen shows.
// Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package de.lorvenix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        PortalStub portal = new PortalStub(8765);
        portal.start();
        try {
            Robolectric.buildActivity(SplashScreen.class).setup();
            // Unlike Android, Robolectric only records the activity SplashScreen starts; the main
            // activity is built here from that intent.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
            // the main screen fills in once the server has answered
            for (int i = 0; i < 100 && main.getTitle().equals(main.getString(de.lorvenix.R.string.app_name)); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + main.getTitle());
            print(main.getWindow().getDecorView(), "   ");
            RoboMenu menu = new RoboMenu(main);
            main.onCreateOptionsMenu(menu);
            System.out.println("== Menü");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                System.out.println("   " + item.getTitle());
            }
        } finally {
            portal.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println(indent + "[" + ((TextView) view).getHint() + "]");
        } else if (view instanceof android.webkit.WebView) {
            System.out.println(indent + "<Webseite " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl() + ">");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

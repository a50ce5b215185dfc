package de.lorvenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.stub.PortalStub;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Starts the app as a user does, against the portal stand-in on the port of the app's server URL.
 */
public class AppTestSupport {

    private static PortalStub portal;

    /**
     * Starts one stub for the whole JVM. Synchronized so that two callers cannot start two on the
     * same port. The port comes from server_url, so the app reaches the stub without changes.
     */
    public static synchronized PortalStub portal() {
        if (portal == null) {
            portal = new PortalStub(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
            portal.start();
        }
        return portal;
    }

    /** Launches SplashScreen (with a componentId extra when given) and waits for the main screen. */
    public static MainActivity4 startMain(String componentId) {
        // The stub must be listening before SplashScreen sends its first request.
        portal();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        if (componentId != null) {
            launch.putExtra("componentId", componentId);
        }
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        // SplashScreen only starts MainActivity4. Building it from that very intent keeps its
        // extras, such as componentId.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
        // The title switches to the project name only after the portal has answered.
        waitFor(() -> main.getTitle().toString().equals("Lorvenix Demo"));
        return main;
    }

    /** The stand-in's components of a type ("application", "upload"); a test that changes them puts them back. */
    public static JsonObject components(String type) {
        return portal().data.getAsJsonObject("components").getAsJsonObject(type);
    }

    /** Chooses the main screen's menu entry (0 Aktuelles, 1 Mein Profil, …). */
    public static void openMenu(MainActivity4 main, int index) {
        RoboMenu menu = new RoboMenu(main);
        // A RoboMenu starts empty; calling onCreateOptionsMenu fills it the way the real menu
        // would be filled.
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(index)).click();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of 50 ms, about five seconds, before the wait fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt counts as a failure rather than ending the wait early.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}

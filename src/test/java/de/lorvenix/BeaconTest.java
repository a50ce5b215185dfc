/*
 * Feeds the beacon monitoring service synthetic ranging results and checks the candidate it stores
 * in Paper's "beacons" book, the event it posts and the notification it shows. Setup reports
 * Bluetooth LE as present and waits for the service start. It replaces the distance calculator so
 * that each test gives distances in millimetres.
 */
package de.lorvenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import io.paperdb.Paper;
import java.util.*;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    final List<String> posted = new ArrayList<>();
    BeaconMonitoringService service;

    public void onEvent(de.lorvenix.portal.dto.Beacon b) { posted.add(b.getId()); }

    @Before
    public void start() {
        GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppTestSupport.startMain(null);
        app.getEventBus().register(this);
        // the service that the main screen starts once the beacon configuration has loaded
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(BeaconMonitoringService.class, shadowOf(app).getNextStartedService()).create().get();
        // Worked example: rssi -2000 gives 2000 / 1000 = 2.0 m; this calculator ignores the tx
        // power set in range.
        Beacon.setDistanceCalculator((tx, rssi) -> -rssi / 1000.0); // rssi = -millimetres
    }

    /** Hands the service beacons of minor m at mm millimetres (pairs) and returns the candidate. */
    String range(int... minorMm) {
        // Deleted first so that a candidate from an earlier call is not read back as this call's
        // result.
        Paper.book("beacons").delete("candidate");
        List<Beacon> l = new ArrayList<>();
        for (int i = 0; i < minorMm.length; i += 2)
            l.add(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1")
                    .setId3("" + minorMm[i]).setRssi(-minorMm[i + 1]).setTxPower(-59).build());
        service.didRangeBeaconsInRegion(l, new Region("r", null, null, null));
        return Paper.book("beacons").read("candidate", null);
    }

    @Test
    public void nearestConfiguredBeaconNotifiesStoresAndPosts() {
        // Minor 1 is at 2.0 m and minor 2 at 0.1 m; the nearer one wins, is posted exactly once
        // and is shown as notification 21.
        assertEquals("102", range(1, 2000, 2, 100));
        assertEquals(Collections.singletonList("102"), posted);
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals("Sie stehen direkt an der Infotheke.",
                shadowOf(nm).getNotification(21).extras.getString("android.text"));
    }

    @Test
    public void proximityEnabledAndConfiguredRules() {
        // Minor 1 counts at 2.9 m but not at 3.1 m, and minor 2 at 0.15 m but not at 0.21 m, so
        // each has its own limit between those pairs; minors 4 and 9 give no candidate even at 1 m
        // and 1 cm.
        assertEquals("101", range(1, 2900));
        assertNull(range(1, 3100));
        assertNull(range(2, 210));
        assertNull(range(4, 1000, 9, 10));
        // With both in range, the nearer one is chosen: 0.15 m against 0.5 m.
        assertEquals("102", range(2, 150, 1, 500));
    }

    @Test
    public void clearBeaconWipesBookOnlyWhenVeryClose() {
        // Minor 3 at 1 cm sets no candidate and leaves the stored configuration; only at 4 mm does
        // it delete that configuration.
        assertNull(range(3, 10));
        assertNotNull(Paper.book("beacons").read("config", null));
        range(3, 4);
        assertNull(Paper.book("beacons").read("config", null));
    }
}

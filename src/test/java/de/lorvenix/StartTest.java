/*
 * One Robolectric test of the main activity's first launch. After the device registration has been
 * stored, it checks what the start saved in Paper books (device info, project specification,
 * beacon configuration), that the portal knows the device, that beacon monitoring was started, and
 * what the options menu and fragments offer.
 */
package de.lorvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.ApplicationFrameFragment;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersDeviceStoresConfigurationAndOffersComponents() {
        MainActivity4 main = AppTestSupport.startMain(null);
        GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
        // Registration runs asynchronously, and deviceInfo appears in the default book only after
        // the portal answers; reading earlier would return null.
        AppTestSupport.waitFor(() -> Paper.book().read("deviceInfo", null) != null);

        DeviceInfo info = Paper.book().read("deviceInfo");
        assertEquals(app.getPortalDeviceId(), info.getDeviceId());
        assertTrue(AppTestSupport.portal().devices.containsKey(app.getPortalDeviceId()));
        // Different named books keep the data apart: "global" holds the project specification and
        // "beacons" holds the beacon configuration.
        ProjectSpecification spec = Paper.book("global").read("ProjectSpecification");
        assertEquals("Lorvenix Demo", spec.getName());
        Beacons beacons = Paper.book("beacons").read("config");
        // The beacon map key is a UUID and two numbers joined by slashes, and it maps to the
        // internal id "101".
        assertEquals("101", beacons.extId2intIdMap.get("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6/1/1"));
        // getNextStartedService returns the earliest started service that has not been consumed
        // yet, so the beacon service must be the first service the start launches.
        assertEquals(BeaconMonitoringService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A RoboMenu lets the options menu be built without a visible action bar; the menu must
        // have five items, with the profile entry second.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(5, menu.size());
        assertEquals("Mein Profil", menu.getItem(1).getTitle());
        assertTrue(main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ApplicationFrameFragment));
    }
}

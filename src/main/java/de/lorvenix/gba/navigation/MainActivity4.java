/*
 * Main screen that chains loads at start. It asks for the device info over the event bus, loads
 * the project specification the first time a DeviceInfo arrives, and meanwhile fetches the beacon
 * configuration, starting the beacon monitoring service once that is stored. The specification
 * fills the options menu and picks the component to open, and each opened component replaces the
 * fragments of the previous one in the content frame. Activity results go to the scanner
 * subscribers or the web page bridge, permission answers become bus events or a page's geolocation
 * reply, and location updates from the system are posted to the bus.
 */
package de.lorvenix.gba.navigation;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.GeolocationPermissions;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.WebViewJavascriptInterface;
import de.lorvenix.gba.component.ApplicationFrameFragment;
import de.lorvenix.gba.component.GbaMainActivity;
import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.imageupload.MultiImageUploaderFragment;
import de.lorvenix.gba.component.settings.NotificationSettings;
import de.lorvenix.gba.component.settings.TabPagerAdapter;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.tellavio.component.member.UserProfileFragment;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main screen: registers the device, loads the project specification and the beacon
 * configuration, offers the components in its menu and shows the one picked. Activity results,
 * permission answers and location requests of the components and the web pages meet here.
 */
public class MainActivity4 extends GbaMainActivity implements LocationListener {

    /** A page's geolocation prompt that waits for the location permission (request LOCATION_PERMISSION). */
    public static GeolocationPermissions.Callback activeLocationPermissionsCallback;
    /**
     * The page origin handed back with that prompt's answer; onRequestPermissionsResult reads both
     * statics and clears the callback.
     */
    public static String activeLocationOrigin;

    private GbaApplication application;
    private ProjectSpecification specification;
    /**
     * Set on the first DeviceInfo, so later ones, such as a reloaded copy, start no second
     * specification request.
     */
    private boolean specificationRequested;
    /**
     * The fragments of the open component, removed before the next one opens: one fragment, or two
     * for the help component.
     */
    private final List<Fragment> shownFragments = new ArrayList<>();
    /**
     * Gets the first chance at back presses; for the help component this is the help fragment.
     */
    private GbaFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // the component is opened again once the specification has loaded; restored component
            // fragments would find no container and stay as hidden duplicates on the event bus
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        application = (GbaApplication) getApplication();
        // Must come before openComponent, which uses the content frame.
        createContentView();
        // Registered before the device info request below, because a cached copy can reach the
        // main thread handlers during that post.
        application.getEventBus().register(this);
        // a beacon whose notification was opened counts as activated and is not announced again
        String beaconId = getIntent().getStringExtra("beaconId");
        if (beaconId != null) {
            // Stored with the activation time in the beacons book.
            Paper.book("beacons").write(beaconId, new Date());
        }
        // The application answers with a DeviceInfo, cached or freshly loaded, which triggers
        // onEventMainThread(DeviceInfo) here.
        application.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));
        Tellavio.getTellavioAPI().loadBeacons(application.getAppId()).enqueue(new Callback<Beacons>() {
            @Override
            public void onResponse(Call<Beacons> call, Response<Beacons> response) {
                if (response.isSuccessful()) {
                    // The configuration is stored before the monitoring service starts; a failed
                    // call starts no service.
                    Paper.book("beacons").write("config", response.body());
                    startService(new Intent(MainActivity4.this, BeaconMonitoringService.class));
                }
            }

            @Override
            public void onFailure(Call<Beacons> call, Throwable t) {
                Log.e("MainActivity4", "beacons", t);
            }
        });
    }

    /** The first component's page needs the device's tokens, so the specification loads once they are stored. */
    public void onEventMainThread(DeviceInfo deviceInfo) {
        if (specificationRequested) {
            return;
        }
        specificationRequested = true;
        Tellavio.getTellavioAPI().loadProjectSpecification(application.getAppId()).enqueue(new Callback<ProjectSpecification>() {
            @Override
            public void onResponse(Call<ProjectSpecification> call, Response<ProjectSpecification> response) {
                if (response.isSuccessful()) {
                    // GbaApplication.getAppColorDTO also reads it back.
                    Paper.book("global").write(ProjectSpecification.class.getSimpleName(), response.body());
                    showSpecification(response.body());
                }
            }

            @Override
            public void onFailure(Call<ProjectSpecification> call, Throwable t) {
                Log.e("MainActivity4", "project specification", t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        application.getEventBus().unregister(this);
        super.onDestroy();
    }

    private void showSpecification(ProjectSpecification spec) {
        specification = spec;
        setTitle(spec.getName());
        // Rebuilds the menu, now with one item per component.
        invalidateOptionsMenu();
        // Without this extra the first component opens; with it, the first one with that id opens,
        // and none opens if no id matches. For components a and b with extra b, b opens.
        String componentId = getIntent().getStringExtra("componentId");
        for (ProjectSpecification.Component component : spec.getComponents()) {
            if (componentId == null || component.getId().equals(componentId)) {
                openComponent(component);
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu has no component items until the specification has loaded.
        if (specification != null) {
            for (final ProjectSpecification.Component component : specification.getComponents()) {
                menu.add(component.getTitle()).setOnMenuItemClickListener(item -> {
                    openComponent(component);
                    return true;
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    void openComponent(ProjectSpecification.Component component) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment fragment : shownFragments) {
            transaction.remove(fragment);
        }
        // commitNow removes the old fragments at once, before their views are cleared from the
        // frame and the list is emptied.
        transaction.commitNow();
        shownFragments.clear();
        content.removeAllViews();
        // The help component shows two tabs, help and notification settings, in a pager. Its
        // fragments are handed to the adapter rather than added by a transaction here.
        if ("help".equals(component.getType())) {
            ViewPager pager = new ViewPager(this);
            pager.setId(android.view.View.generateViewId());
            pager.addView(new PagerTabStrip(this), new ViewPager.LayoutParams());
            content.addView(pager);
            HelpFragment help = new HelpFragment();
            NotificationSettings settings = new NotificationSettings();
            shownFragments.add(help);
            shownFragments.add(settings);
            currentFragment = help;
            pager.setAdapter(new TabPagerAdapter(this, help, settings));
            return;
        }
        GbaFragment fragment;
        switch (component.getType()) {
            case "profile":
                fragment = new UserProfileFragment();
                break;
            case "upload":
                fragment = new ResourceUploadFragment();
                break;
            case "multiupload":
                fragment = new MultiImageUploaderFragment();
                break;
            default:
                // Any other type opens the application frame.
                fragment = new ApplicationFrameFragment();
        }
        Bundle arguments = new Bundle();
        // The component's id becomes the ref that GbaFragment reads in onCreate.
        arguments.putString(GbaFragment.ARG_COMPONENT_REF, component.getId());
        fragment.setArguments(arguments);
        shownFragments.add(fragment);
        currentFragment = fragment;
        // Added synchronously, so the fragment is in place when this returns.
        getFragmentManager().beginTransaction().add(content.getId(), fragment).commitNow();
    }

    @Override
    public void onBackPressed() {
        // The current fragment may consume the back press; otherwise the activity handles it as
        // usual.
        if (currentFragment == null || !currentFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        application.setActivityStarted(false);
        // Null unless the request code is the scanner's. A scan result, even a cancelled one, goes
        // to subscribers on the bus and nowhere else.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            application.getEventBus().post(scan);
            return;
        }
        WebViewJavascriptInterface bridge = WebViewJavascriptInterface.instance;
        // Cancelled or failed results are dropped, as are results that arrive while no web page
        // bridge exists.
        if (resultCode != RESULT_OK || bridge == null) {
            return;
        }
        switch (requestCode) {
            case WebViewJavascriptInterface.CAMERA_RESULT:
                bridge.processCameraResult(data);
                break;
            case WebViewJavascriptInterface.FILE_CHOOSER_RESULT:
                bridge.processFileChooserResult(data);
                break;
            case WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT:
                bridge.processAttachmentPickerResult(data);
                break;
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                // the picked image goes into the file that the camera result is read from
                try {
                    FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), CameraHelper.createImageFile("webview"));
                    bridge.processCameraResult(data);
                } catch (Exception e) {
                    // A failure, such as missing data or an unreadable stream, is only logged, and
                    // no camera result is processed.
                    Log.e("MainActivity4", "image picker", e);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted only when there is at least one answer and all answers grant. Both [GRANTED,
        // DENIED] and an empty array from a cancelled request give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == ResourceUploadFragment.CAMERA_PERMISSION && granted) {
            application.getEventBus().post(new CameraAccessGrantedEvent());
        } else if (requestCode == ResourceUploadFragment.EXT_STORAGE_PERMISSION && granted) {
            application.getEventBus().post(new ExtStorageAccessGrantedEvent());
        } else if (requestCode == ResourceUploadFragment.LOCATION_PERMISSION && activeLocationPermissionsCallback != null) {
            activeLocationPermissionsCallback.invoke(activeLocationOrigin, granted, false);
            activeLocationPermissionsCallback = null;
        }
    }

    public void onEventMainThread(RequestLocationEvent event) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // At most one update a second, with no minimum distance. A SecurityException without
            // permission, or an IllegalArgumentException for an unknown provider, is logged, and a
            // failing GPS request skips the network one.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            if (event.useNetworkProvider) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("MainActivity4", "location", e);
        }
    }

    /**
     * Removes every request of this listener, so GPS and network updates both stop.
     */
    public void onEventMainThread(StopLocationTrackingEvent event) {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update from either provider is posted as it comes.
        application.getEventBus().post(new LocationUpdateEvent(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

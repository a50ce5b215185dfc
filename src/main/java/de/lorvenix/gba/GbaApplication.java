/*
 * Holds the app-wide state that screens and event handlers share: the event bus, the portal
 * credentials, the activity in front and the data stored in Paper books. onCreate prepares Paper,
 * the camera helper, the bus and the REST client in that order, then tracks activities through the
 * lifecycle callbacks. Handlers on the bus fetch and cache the device info, send push tokens, show
 * push notifications, switch on admin mode and restart the app under another app id. A restart
 * wipes the data books and the default book, while the device id and secret in the book "device"
 * stay.
 */
package de.lorvenix.gba;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.component.GbaMainActivity;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.portal.dto.AppColorDTO;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.JwtToken;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.AppSwitchRequest;

import io.paperdb.Paper;

import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app: its settings (resources), the device's identity, the event bus, and the handlers for
 * the events that need no screen (device info, push tokens and pictures, admin mode, app switch).
 */
public class GbaApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Books that hold the app's stored data; the device's identity is kept apart from them. */
    private static final String[] DATA_BOOKS = {"global", "beacons", "config", "pushNotificationInput", "app"};

    private EventBus eventBus;
    /**
     * Read by the REST client's interceptor on every request; null means calls go out without
     * Basic auth.
     */
    private String portalUserName;
    private String portalPassword;
    private boolean activityStarted;
    private boolean restart;
    /**
     * Set when an activity is created or resumed, and cleared only when that same activity is
     * destroyed; read by showGlobalProgress.
     */
    private Activity currentActivity;
    private final ImageLoader imageLoader = new ImageLoader();

    /**
     * Loads pictures from the web into image views.
     */
    public static class ImageLoader {
        public void load(ImageView view, String url, boolean circle) {
            RequestBuilder<?> request = Glide.with(view).load(url);
            (circle ? request.circleCrop() : request).into(view);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paper must be ready before any getter here reads a book.
        Paper.init(this);
        CameraHelper.init(this);
        eventBus = new EventBus();
        // Subscribes the onEventMainThread and onEventAsync handlers below, which greenrobot
        // EventBus finds by their method names.
        eventBus.register(this);
        // Needs only the server URL resource, and must run before any screen calls getTellavioAPI.
        Tellavio.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /** The app id: the one that an app switch chose, else the configured one. */
    public String getAppId() {
        // Falls back to the configured id when the book has no entry. That is the case after
        // resetApp, because restartAs writes no id then.
        return Paper.book("app").read("appId", getString(R.string.app_id));
    }

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getTrustedServer() {
        String trusted = getString(R.string.trusted_server);
        return trusted.isEmpty() ? null : trusted;
    }

    public String getCDNRootUrl() {
        return getString(R.string.cdn_root_url);
    }

    public String getPortalDeviceId() {
        return deviceValue("deviceId");
    }

    public String getSecret() {
        return deviceValue("secret");
    }

    /** Made once and kept in Paper's book "device". */
    private synchronized String deviceValue(String key) {
        String value = Paper.book("device").read(key);
        // Synchronized on the application, so two threads asking at once cannot each store a
        // different random value. The first call for a key creates the value and later calls read
        // it back. The book is not in DATA_BOOKS, so resets keep it.
        if (value == null) {
            value = UUID.randomUUID().toString();
            Paper.book("device").write(key, value);
        }
        return value;
    }

    public boolean weAreOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    /** Shows or hides the progress indicator of the main activity in front. */
    public void showGlobalProgress(final boolean show) {
        // Copied to a local so a later change of the field cannot make the cast fail. A null
        // activity or any other activity shows nothing, and the change runs on the activity's UI
        // thread, so callers may be on any thread.
        final Activity activity = currentActivity;
        if (activity instanceof GbaMainActivity) {
            activity.runOnUiThread(() -> ((GbaMainActivity) activity).showProgress(show));
        }
    }

    /** The token that the server handed out with the device info, or null. */
    public JwtToken getJwtToken() {
        // Read from the default book, where the device info handler below caches it; null before
        // the first successful load and after a reset.
        DeviceInfo info = Paper.book().read("deviceInfo", null);
        return info == null ? null : info.getJwt();
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public Bitmap getAppIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
    }

    public boolean isAdminMode() {
        // False until an ActivateAdminModeEvent arrives; a reset clears it because the book
        // "config" is one of the data books.
        return Paper.book("config").read("adminMode", false);
    }

    public boolean isAppSwitchEnabled() {
        return getResources().getBoolean(R.bool.app_switch_enabled);
    }

    public boolean isPreviewApp() {
        return getResources().getBoolean(R.bool.preview_app);
    }

    public boolean isInvertedIcons() {
        return getResources().getBoolean(R.bool.inverted_icons);
    }

    public String getPortalUserName() {
        return portalUserName;
    }

    public void setPortalUserName(String portalUserName) {
        this.portalUserName = portalUserName;
    }

    public String getPortalPassword() {
        return portalPassword;
    }

    public void setPortalPassword(String portalPassword) {
        this.portalPassword = portalPassword;
    }

    public void showToast(final Activity activity, final String text, final int gravity) {
        if (activity == null) {
            return;
        }
        // Posted to the activity's UI thread so callers may be on any thread; a null activity
        // shows nothing.
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }

    /** Clears the stored data and starts again at the splash screen. */
    public void resetApp() {
        restartAs(null);
    }

    private void restartAs(String appId) {
        // Clears every data book and then the default book, which holds the cached device info and
        // the push setting.
        for (String book : DATA_BOOKS) {
            Paper.book(book).destroy();
        }
        Paper.book().destroy();
        if (appId != null) {
            // Written after the wipe; otherwise destroying the book "app" would erase the new id.
            Paper.book("app").write("appId", appId);
        }
        restart = true;
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
        // finishes the running activities, so the splash screen and then the main activity start
        // fresh.
        startActivity(new Intent(this, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** True from a reset until the main activity has started again. */
    public boolean isRestart() {
        return restart;
    }

    public int getAppColor() {
        return getResources().getColor(R.color.app_color);
    }

    public AppColorDTO getAppColorDTO() {
        // The main activity stores it under the class's simple name once the specification loads;
        // null until then.
        ProjectSpecification spec = Paper.book("global").read(ProjectSpecification.class.getSimpleName(), null);
        return spec == null ? null : spec.getAppColor();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(this);
    }

    public void onEventMainThread(LoadComponentEvent event) {
        // Only requests for the device info are served here.
        if (event.componentClass != DeviceInfo.class) {
            return;
        }
        DeviceInfo cached = Paper.book().read("deviceInfo", null);
        // A cached copy is posted instead of a request unless reload is set. Only a successful
        // response replaces the cache, and a failed or unsuccessful call posts nothing.
        if (cached != null && !event.reload) {
            eventBus.post(cached);
            return;
        }
        Tellavio.getTellavioAPI().loadDeviceInfo(getAppId(), getPortalDeviceId(), getSecret()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                if (response.isSuccessful()) {
                    // Cached before posting, so subscribers calling getJwtToken find the new
                    // token.
                    Paper.book().write("deviceInfo", response.body());
                    eventBus.post(response.body());
                }
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                Log.e("GbaApplication", "device info", t);
            }
        });
    }

    public void onEventAsync(PushTokenChangedEvent event) {
        try {
            // onEventAsync runs on a background thread of the bus, so the call may block with
            // execute. The response is not checked, and any exception is only logged.
            Tellavio.getTellavioAPI().sendPushToken(getAppId(), getPortalDeviceId(), event.token).execute();
        } catch (Exception e) {
            Log.e("GbaApplication", "push token", e);
        }
    }

    /**
     * Android O brought notification channels, so the choice between the two helpers follows the
     * SDK level.
     */
    public void onEventAsync(AsyncPushNotification push) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                .showNotification(this, push.message, push.playSound, push.soundId, push.pIntent, push.imageURL, push.isChatRelated);
    }

    public void onEventMainThread(ActivateAdminModeEvent event) {
        // Kept in the book "config", so admin mode stays on until a reset.
        Paper.book("config").write("adminMode", true);
    }

    public void onEventMainThread(AppSwitchRequest request) {
        restartAs(request.appId);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        if (activity instanceof GbaMainActivity) {
            // The main activity coming to the front again ends the restart period that isRestart
            // reports.
            restart = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Checked because another activity may already have been created or resumed, and become
        // the current one, before this one is destroyed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}

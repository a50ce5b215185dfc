/*
 * Runs in the background, watches for Bluetooth beacons, and reacts to the nearest configured
 * beacon within its proximity range. It plays a tone, posts a notification, stores the beacon as
 * candidate and posts it on the app event bus. onCreate loads the beacon config from the Paper
 * book "beacons"; without a config nothing is set up. Otherwise a region bootstrap monitors a
 * region that matches any beacon. Entering binds the beacon manager, whose connect callback starts
 * ranging, and exiting unbinds and clears notifications.
 */
package de.lorvenix.gba.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringService extends Service implements BootstrapNotifier, BeaconConsumer, RangeNotifier {

    RegionBootstrap regionBootstrap;
    GbaApplication application;
    Beacons config;
    BeaconManager beaconManager;
    /**
     * Null identifiers make the region match every beacon whatever its ids.
     */
    Region region = new Region("currentApp", null, null, null);
    BackgroundPowerSaver backgroundPowerSaver;

    ToneGenerator toneGenerator = null;
    NotificationManager notificationManager;
    /**
     * Last announced beacon, compared by reference so tone and notification fire only when the
     * chosen beacon object changes.
     */
    Beacon lastCandidate = null;

    // Proximity
    final String PROXIMITY_IMMEDIATE = "immediate";
    final String PROXIMITY_NEAR = "near";
    final String PROXIMITY_FAR = "far";


    @Override
    public void onCreate() {
        super.onCreate();
        application = (GbaApplication) getApplicationContext();
        // Alarm-stream generator at full volume, created before monitoring so playTone can use it;
        // onDestroy releases it.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        startMonitoring();

    }

    @Override
    public void onDestroy() {
        // Both stay null when startMonitoring returned early for lack of config.
        if (regionBootstrap != null) {
            regionBootstrap.disable();
        }
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
        toneGenerator.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and startMonitoring again.
        return START_STICKY;
    }


    private void startMonitoring() {
        config = Paper.book("beacons").read("config", null);
        // Returning here leaves beaconManager, regionBootstrap and notificationManager null, so no
        // region callbacks are registered.
        if (config == null || config.map.isEmpty()) {
            return;
        }

        beaconManager = application.getBeaconManager();
        // The 5000 ms foreground scan period applies because background mode is switched off.
        beaconManager.setForegroundScanPeriod(5000L);
        beaconManager.setBackgroundMode(false);
        // Clearing first leaves exactly one parser, so only beacons in this layout are reported.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Creating the bootstrap starts region monitoring with this service receiving the enter
        // and exit callbacks.
        regionBootstrap = new RegionBootstrap(this, region);

        backgroundPowerSaver = new BackgroundPowerSaver(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    }

    @Override
    public void didEnterRegion(Region region) {
        // Binding leads to onBeaconServiceConnect, where ranging starts.
        beaconManager.bind(this);
    }

    @Override
    public void didExitRegion(Region region) {
        beaconManager.unbind(this);
        notificationManager.cancelAll();
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }



    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {

        // The start value exceeds every allowed max distance (at most 20 m), so the first beacon
        // that passes its range check is always taken.
        double distance = 500.0;
        Log.d("BEACON", "ranging beacons...");
        Beacon actBeacon = null;
        for (org.altbeacon.beacon.Beacon b : beacons) {
            // The key joins the upper-cased first id with the second and third ids, separated by
            // slashes, and is looked up in extId2intIdMap.
            String key = b.getId1().toString().toUpperCase() +
                    "/" + b.getId2() +
                    "/" + b.getId3();

            if (!config.extId2intIdMap.containsKey(key)){
                Log.d("BEACON", key + " not configured!");
                continue;
            }
            String internalId=config.extId2intIdMap.get(key);

            // A date stored under the internal id marks the beacon as already activated, so it is
            // skipped.
            Date lastPinSeen = Paper.book("beacons").read(internalId, null);
            if (lastPinSeen != null){
                Log.d("BEACON", "beacon "+key+" schon aktiviert am "+lastPinSeen.toLocaleString());
                continue;
            }

            Beacon configuredBeacon = config.map.get(internalId);

            if (!configuredBeacon.isEnabled())
                continue;


            // Distanz runden
            double roundedDistance = Math.round(b.getDistance() * 1000.0) / 1000.0;

            // ProximityPrüfen
            Log.d("BEACON", key + " Dist: " + roundedDistance + " m (" + b.getDistance() + ")");

            // A proximity value other than the three known ones leaves maxDistance at 0.
            double maxDistance = 0;
            if (PROXIMITY_IMMEDIATE.equals(configuredBeacon.getProximity())) {
                maxDistance = 0.20;
            } else if (PROXIMITY_NEAR.equals(configuredBeacon.getProximity())) {
                maxDistance = 3.0;
            } else if (PROXIMITY_FAR.equals(configuredBeacon.getProximity())) {
                maxDistance = 20.0;
            }
            // Example: a "near" beacon measured at 1.2345 m rounds to 1.235, passes 1.235 < 3.0,
            // and becomes the choice if it is closer than any earlier one.
            boolean ok = roundedDistance < maxDistance;
            // The comparison uses the rounded value, but the raw distance is stored and later
            // feeds the clear check and the log.
            if (ok && roundedDistance < distance) {
                distance = b.getDistance();
                actBeacon = configuredBeacon;
            }
        }

        // Gefunden?
        if (actBeacon != null) {


            // Clear Beacon?
            if ("clear".equals(actBeacon.getMessage())){
                // A "clear" beacon acts only within 5 mm: it wipes the whole beacons book,
                // including config and activation dates, and cancels notifications. Farther away
                // it returns without announcing anything.
                if (distance<0.005) {
                    playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
                    Paper.book("beacons").destroy();
                    notificationManager.cancelAll();
                }
                return;
            }

            Log.d("BEACON", "Aktiviere: " + actBeacon.getName() + " Dist: " + distance + " m");

            if (lastCandidate != actBeacon) {
                // Tone
                playTone(ToneGenerator.TONE_CDMA_CONFIRM);
                // melden
                showNotification(actBeacon);
                lastCandidate = actBeacon;
            }

            // The candidate id is rewritten on every pass that finds a beacon, even when nothing
            // new is announced.
            Paper.book("beacons").write("candidate", actBeacon.getId());

            // The event bus post is skipped while the application reports a restart.
            if (!application.isRestart()) {
                application.getEventBus().post(actBeacon);
            }

        }
    }

    private void playTone(int type) {
        if (toneGenerator != null) {
            // The tone lasts 400 ms; nothing plays if no generator exists.
            toneGenerator.startTone(type, 400);
        }
    }


    @Override
    public void onBeaconServiceConnect() {
        // The notifier must be set before ranging starts so results reach didRangeBeaconsInRegion.
        beaconManager.setRangeNotifier(this);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }


    private void showNotification(Beacon actBeacon) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(application.getAppName())
                .setContentText(actBeacon.getMessage())
                .setAutoCancel(true)
                .setLights(Color.RED, 300, 1000)
                .setLargeIcon(application.getAppIcon())
                .setSmallIcon(R.drawable.ic_settings_input_antenna_white_48dp);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        Intent resultIntent = new Intent(application, SplashScreen.class);
        // The beacon id travels as extra "beaconId". SINGLE_TOP with CLEAR_TOP reuses an existing
        // SplashScreen instead of stacking another.
        resultIntent.putExtra("beaconId", actBeacon.getId());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each notification updates the extras of
        // the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
        bigTextStyle.bigText(actBeacon.getMessage());

        // The fixed id 21 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(21, bigTextStyle.build());
    }


}

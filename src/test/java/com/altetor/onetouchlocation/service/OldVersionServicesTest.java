package com.altetor.onetouchlocation.service;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Spinner;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.LocationAlertSettingsActivity;
import com.altetor.onetouchlocation.database.PreferenceStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StandInServer;
import stubserver.TrackingServer;

/** The services of the older (TabHost-era) version: start -> alarm -> receiver runs once -> next alarm. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionServicesTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards; only the radius test
     * writes a file into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * No real time passes under Robolectric, so tests read the scheduled alarms from this shadow
     * and fire them by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void trackingServiceAlarmRunsTheReceiverWhichSchedulesTheNext() throws Exception {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1; get() hands back the service so its foreground notification can be inspected.
        Service service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1).get();
        // The title is read from the notification extras under "android.title", the key the
        // platform uses for a notification's title.
        assertEquals(app.getString(R.string.service_notif_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first tracking alarm is set on the wall clock at or before now, so it is due at once
        // rather than one interval later.
        assertTrue(first.triggerAtTime <= System.currentTimeMillis());

        alarms.fireAlarm(first);
        ShadowLooper.idleMainLooper();
        finishWorker(LocationTrackingBroadcastReceiver.class);
        // the receiver put the same alarm again, one interval (600 s by default) later
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // An equal operation means the receiver rescheduled the same pending intent instead of
        // adding a second alarm.
        assertEquals(first.operation, next.operation);
        // With the clock at T the expected trigger is T + 600000 ms; the 5000 ms tolerance absorbs
        // the time spent in the worker and in finishWorker.
        assertEquals(System.currentTimeMillis() + 600000, next.triggerAtTime, 5000);
        // No permission or last known location was given in this test, so the run ends with the
        // no-waypoint status.
        assertEquals(app.getString(R.string.log_no_waypoint), LocationTrackingService.statusMessage);
    }

    @Test
    public void alertServiceAlarmRunsTheReceiverOnTheLastKnownFix() throws Exception {
        // Granting both location permissions lets the receiver read the location manager, whose
        // GPS provider then returns a fix at latitude 52.52.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52));
        Service service = Robolectric.buildService(LocationAlertService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.alert_service_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Unlike the tracking alarm, this one is compared with elapsed realtime, so it is set on
        // that clock and is already due.
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime());
        // The alert service sets a repeating alarm with a 60000 ms interval.
        assertEquals(60000, alarm.interval);

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        finishWorker(LocationAlertBroadcastReceiver.class);
        // it checked the fix: no search term is set
        assertEquals("No search terms given.", LocationAlertService.statusMessage);
    }

    @Test
    public void trackingReceiverSendsTheFixWithItsBodyAuthentication() throws Exception {
        TrackingServer server = StandInServer.start().tracking;
        String user = OTLManager.getInstance().getMobileUserId();
        server.users.put(user, new TrackingServer.User());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The worker registers its GPS listener on another thread; simulating a location before
        // that would reach no listener.
        Await.until(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // simulateLocation delivers latitude 48.2 to the registered listeners, and the receiver
        // forwards it as a group 0 waypoint.
        locations.simulateLocation(fix(48.2));
        ShadowLooper.idleMainLooper();
        finishWorker(LocationTrackingBroadcastReceiver.class);
        Await.until(() -> server.waypoints(user, 0).size() == 1);
        assertEquals(48.2, server.waypoints(user, 0).get(0).getDouble("lat"), 0.001);
        Await.until(() -> app.getString(R.string.service_successfully_sent_loc).equals(LocationTrackingService.statusMessage));
        // A successful send leaves the service running.
        assertTrue(LocationTrackingService.isRunning);
    }

    @Test
    public void trackingServiceCountsAsRunningUntilItStops() {
        ServiceController<LocationTrackingService> service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        // isRunning is a static flag that onStartCommand sets and destroy() clears.
        assertTrue(LocationTrackingService.isRunning);
        service.destroy();
        assertFalse(LocationTrackingService.isRunning);
    }

    /** The device stays awake from the alarm until the receiver's run is over. */
    @Test
    public void trackingReceiverKeepsTheDeviceAwakeThroughItsRun() throws Exception {
        Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The latest wake lock is the one the receiver took when the alarm's broadcast arrived.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        finishWorker(LocationTrackingBroadcastReceiver.class);
        // Once the worker's run is over the receiver has released the lock.
        assertFalse(wakeLock.isHeld());
    }

    /** Its screen's radius (250 m) bounds the search: the pizza place 111 m away is notified, the sushi bar 400 m away not. */
    @Test
    public void alertServiceAloneNotifiesPlacesWithinTheScreensRadius() throws Exception {
        File venues = folder.newFile("venues.json");
        // Both venues share the fix's longitude 13.405; pizza sits 0.001° of latitude north of
        // 52.52 (about 111 m, at roughly 111 km per degree), sushi 0.0036° north (about 400 m).
        Files.write(venues.toPath(), ("{\"venues\":[{\"id\":\"p1\",\"name\":\"Pizza Uno\",\"location\":{\"lat\":52.521,\"lng\":13.405}},"
                + "{\"id\":\"s1\",\"name\":\"Sushi Bar\",\"location\":{\"lat\":52.5236,\"lng\":13.405}}]}").getBytes("UTF-8"));
        StandInServer.start().foursquare.dataFile = venues;
        PreferenceStore prefs = OTLManager.getInstance().getSettingsStore();
        // The pro flag and the two stored terms are read by the alert run; two terms give the two
        // searches.
        prefs.storeBoolean("keyPrefIsPro", true);
        prefs.storeString("alert_term_01", "pizza");
        prefs.storeString("alert_term_02", "sushi");
        LocationAlertSettingsActivity screen = Robolectric.buildActivity(LocationAlertSettingsActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinnerRadius)).setSelection(1); // 250 m
        // Idling lets the spinner's selection handler run so the chosen radius is stored before
        // the service starts.
        ShadowLooper.idleMainLooper();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52));

        // both searches run in the receiver's worker; their results come to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Once the executor is overridden, each AsyncTask's background work runs directly on the
        // thread that executes it, so the searches finish inside the receiver's worker.
        Robolectric.buildService(LocationAlertService.class).create().startCommand(0, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        finishWorker(LocationAlertBroadcastReceiver.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the hashCode of the venue id, so each venue can be looked up
        // on its own.
        Await.until(() -> shadowOf(notifications).getNotification("p1".hashCode()) != null);
        assertNull(shadowOf(notifications).getNotification("s1".hashCode()));
        assertEquals("Found 'Pizza Uno' in 111 m (radius 250 m)", LocationAlertService.statusMessage);
    }

    /**
     * Builds a GPS fix at the given latitude and the venues' longitude, timestamped now so it
     * counts as fresh.
     */
    private static Location fix(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Cuts short the receiver's wait for a fix (its worker sleeps 8 to 180 s) and waits for the rest of its run. */
    private static void finishWorker(Class<?> receiver) throws InterruptedException {
        // Searches for up to 5000 ms, polling every 10 ms, because the worker thread may not have
        // started yet.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // The worker runs code in a nested or anonymous class of the receiver, whose
                    // name is the receiver's name plus "$", so any matching frame marks the
                    // thread.
                    if (frame.getClassName().startsWith(receiver.getName() + "$")) {
                        // The interrupt wakes the worker from its sleep; join then waits up to
                        // 5000 ms for it to finish.
                        thread.getKey().interrupt();
                        thread.getKey().join(5000);
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        // Fails the test when no such thread shows up before the deadline.
        throw new AssertionError("no worker of " + receiver.getSimpleName());
    }
}

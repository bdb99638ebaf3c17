package com.altetor.onetouchlocation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.altetor.onetouchlocation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** The services of the older (TabHost-era) version: start -> alarm -> receiver runs once -> next alarm. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void trackingServiceAlarmRunsTheReceiverWhichSchedulesTheNext() throws Exception {
        Service service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.service_notif_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(first.triggerAtTime <= System.currentTimeMillis());

        alarms.fireAlarm(first);
        ShadowLooper.idleMainLooper();
        finishWorker(LocationTrackingBroadcastReceiver.class);
        // the receiver put the same alarm again, one interval (600 s by default) later
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(first.operation, next.operation);
        assertEquals(System.currentTimeMillis() + 600000, next.triggerAtTime, 5000);
        assertEquals(app.getString(R.string.log_no_waypoint), LocationTrackingService.statusMessage);
    }

    @Test
    public void alertServiceAlarmRunsTheReceiverOnTheLastKnownFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Service service = Robolectric.buildService(LocationAlertService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.alert_service_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime());
        assertEquals(60000, alarm.interval);

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        finishWorker(LocationAlertBroadcastReceiver.class);
        // it checked the fix: no search term is set
        assertEquals("No search terms given.", LocationAlertService.statusMessage);
    }

    /** Cuts short the receiver's wait for a fix (its worker sleeps 8 to 180 s) and waits for the rest of its run. */
    private static void finishWorker(Class<?> receiver) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(receiver.getName() + "$")) {
                        thread.getKey().interrupt();
                        thread.getKey().join(5000);
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no worker of " + receiver.getSimpleName());
    }
}

package com.altetor.onetouchlocation.service;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.util.ErrorReporter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;


import stubserver.StandInServer;
import stubserver.TrackingServer;

/** The alarm chain of private tracking as TrackingService starts it (group 0, service 10). */
@RunWith(RobolectricTestRunner.class)
public class TrackingBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver reads this same settings store, so preferences written here change its
     * behaviour.
     */
    private final PreferenceStore prefs = OTLManager.getInstance().getSettingsStore();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final String user = OTLManager.getInstance().getMobileUserId();
    private StandInServer standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // down is set false explicitly so every test starts with a reachable server.
        standIn.tracking.down = false;
        OTLManager.getInstance().initUserSettings();
        TrackingServer.User known = new TrackingServer.User();
        known.passwords.put(0, known());
        standIn.tracking.users.put(user, known);
        // An 8 m accurate fix, good enough to be sent even when bad waypoints are ignored.
        fix(8f);
        Intent start = new Intent(app, TrackingService.class).putExtra("agid", 0).putExtra("serviceid", 10);
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
    }

    /** The phone's last known GPS fix, taken now (null: none), with the given accuracy in metres. */
    private void fix(Float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        // For null the accuracy goes onto an object that is never used, and the provider gets no
        // fix at all.
        fix.setAccuracy(accuracy == null ? 0 : accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, accuracy == null ? null : fix);
    }

    private void alarm() {
        // Fires the earliest scheduled alarm, then idles the main looper so the receiver gets the
        // broadcast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    private static String known() { return OTLManager.getInstance().getAccessGroupSettings(0).getPassword(); }

    private int sent() { return standIn.tracking.waypoints(user, 0).size(); }

    /**
     * Counts waypoints by splitting the cached JSON on "lat": two waypoints give three pieces, so
     * 3 - 1 = 2, and an empty string gives one piece, so 0.
     */
    private int cached() { return prefs.getString("cached_waypoints_agid0").split("\"lat\"").length - 1; }

    private static void waitForLog(String message) throws InterruptedException {
        Await.until(() -> message.equals(ErrorReporter.getInstance().getLastLogEntry(0, 10, false).message));
    }


    @Test
    public void waypointsOfAServerErrorAreCachedAndGoWithTheNext() throws Exception {
        standIn.tracking.down = true;
        alarm();
        // With the server down, each alarm adds its waypoint to the cache instead of sending it.
        Await.until(() -> cached() == 1);
        alarm();
        Await.until(() -> cached() == 2);
        assertEquals(0, sent());

        standIn.tracking.down = false;
        alarm();
        // The third alarm sends the two cached waypoints plus its own, so the server ends up with
        // 3.
        Await.until(() -> sent() == 3);
        Await.until(() -> cached() == 0);
    }

    @Test
    public void ignoreBadWaypointsKeepsInaccurateAndMissingFixesBack() throws Exception {
        prefs.storeBoolean("ignore_bad_waypoints", true);
        // With ignore_bad_waypoints on, a 150 m accuracy is rejected and only logged.
        fix(150f);
        alarm();
        waitForLog(app.getString(R.string.service_tracking_agid_0_location_update_too_inaccurate_not_sent));
        fix(null);
        alarm();
        waitForLog(app.getString(R.string.service_tracking_agid_0_location_update_error));
        assertEquals(0, sent());

        // 20 m is accepted, so this waypoint is sent.
        fix(20f);
        alarm();
        Await.until(() -> sent() == 1);
    }

    @Test
    public void theExternalServerGetsTheWaypointWithItsParametersWhileSubscribed() throws Exception {
        prefs.storeBoolean("keyPrefIsPro", true);
        prefs.storeBoolean("keyPrefIsSubs", true);
        prefs.storeString("ext_server_onoff", "on");
        prefs.storeString("ext_server_url", "https://localhost/otl?key=1");
        prefs.storeString("ext_server_url_params", "&device=phone");
        // Names the group 0 user "Me"; the external server's request carries that name.
        OTLManager.getInstance().updateUserSettingsForAccessGroup(0, null, "Me", known(), null, null);
        standIn.external.requests.clear();
        alarm();
        Await.until(() -> standIn.external.requests.size() == 1);
        String[] request = standIn.external.requests.get(0).split(" ", 2);
        // The stored parameters are appended to the stored URL's path and query.
        assertEquals("/otl?key=1&device=phone", request[0]);
        assertEquals("Me", new JSONObject(request[1]).getJSONObject("waypoint").getString("name"));
        Await.until(() -> sent() == 1); // and to the tracking server

        // the subscription ended: the toggle stays on, yet only the tracking server gets the next waypoint
        OTLManager.getInstance().setSubscribed(false);
        alarm();
        Await.until(() -> sent() == 2);
        // The external request count stays at 1.
        assertEquals(1, standIn.external.requests.size());
    }
}

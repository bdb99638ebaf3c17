package com.altetor.onetouchlocation.service;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.fragment.WebPageDriver;
import com.altetor.onetouchlocation.fragment.WebPageFragment;
import com.altetor.onetouchlocation.model2.LocationInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingServiceAGID1Test.OneAddressGeocoder.class)
public class TrackingServiceAGID1Test {

    /** The phone's geocoder: every lookup finds the one address below. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            // waypointCarriesTheGeocodedAddress expects this line to reach the server as
            // "Stephansplatz 1\n1010 Wien", with the country part dropped.
            address.setAddressLine(0, "Stephansplatz 1, 1010 Wien, Austria");
            address.setCountryCode("AT");
            address.setCountryName("Austria");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void phoneWithAFix() throws Exception {
        server = StandInServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // a fix the receivers fetched a moment ago, so no alarm waits for the location providers
        Location fix = new Location("gps");
        fix.setLatitude(48.2085);
        fix.setLongitude(16.3721);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // currentLocation is a static field, so this fix stays in place across tests until it is
        // replaced.
        BaseLocationPollingBroadcastReceiver.currentLocation = new LocationInfo(fix);
    }

    /** Job 2: Tracking tab, page 1 -> report page; the saved report starts group 1 tracking to the server, a recovery stops it. */
    @Test
    public void reportedCaseIsTrackedToTheServerUntilRecovery() throws Exception {
        // Opens page 1 of the tracking view pager and clicks its start/stop button to reach the
        // report page.
        WebPageFragment page = WebPageDriver.clickToOpen(
                WebPageDriver.page(1, R.id.viewpager_tracking, 1), R.id.buttonStartStop);
        OTLManager manager = OTLManager.getInstance();
        assertTrue(TrackingServerApi.updateUserOnServer(app, true, 1, 11, true)); // the user as saving the settings makes it
        // The page's callback returns "0" and asks Android to start TrackingServiceAGID1, which is
        // read back as the next started service.
        assertEquals("0", WebPageDriver.js(page, "onContentCRUD3DoneByWeb", "c", "1", "1", null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackingServiceAGID1.class.getName(), start.getComponent().getClassName());
        // Starting the service with the recorded intent passes along whatever extras the page put
        // on it.
        ServiceController<TrackingServiceAGID1> service = Robolectric.buildService(TrackingServiceAGID1.class, start).create().startCommand(0, 1);
        assertTrue(manager.isServiceRunning(11));
        assertEquals(app.getString(R.string.service_notification_tracking_agid_1_title),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());

        fireAlarm();
        String user = manager.getMobileUserId();
        Await.until(() -> server.tracking.waypoints(user, 1).size() == 1);
        // The latitude is the one from phoneWithAFix, passed through unchanged.
        assertEquals(48.2085, server.tracking.waypoints(user, 1).get(0).getDouble("lat"), 1e-6);

        // the page reports the recovery: tracking stops
        WebPageDriver.js(page, "onContentCRUD3DoneByWeb", "c", "1", "2", null);
        assertEquals(TrackingServiceAGID1.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(manager.isServiceRunning(11));
    }

    /** A refused waypoint is kept under cached_waypoints_agid1 and goes out with the next one. */
    @Test
    public void refusedWaypointIsCachedAndSentWithTheNext() throws Exception {
        OTLManager manager = OTLManager.getInstance();
        manager.initUserSettings();
        WebPageDriver.lastResetAgo(0); // so the refusal doesn't remake the user meanwhile
        // After initUserSettings the user is not registered on the server, so this waypoint is
        // refused and ends up in the cache.
        fireAlarm(new Intent(app, TrackingBroadcastReceiverAGID1.class).putExtra("agid", 1).putExtra("serviceid", 11));
        Await.until(() -> manager.getSettingsStore().getString("cached_waypoints_agid1").length() > 0);
        // The cache holds a JSON array, here with exactly one waypoint.
        assertEquals(1, new JSONArray(manager.getSettingsStore().getString("cached_waypoints_agid1")).length());

        // Registering the user lets the next send succeed.
        assertTrue(TrackingServerApi.updateUserOnServer(app, true, 1, 11, true));
        fireAlarm();
        String user = manager.getMobileUserId();
        // Two waypoints: the cached one and the new one.
        Await.until(() -> server.tracking.waypoints(user, 1).size() == 2);
        // the app clears its cache once it has read the server's answer
        Await.until(() -> manager.getSettingsStore().getString("cached_waypoints_agid1").isEmpty());
    }

    /** Slip: the geocoded address, country code and country name were stored as the fix's name, city and country. */
    @Test
    public void waypointCarriesTheGeocodedAddress() throws Exception {
        OTLManager.getInstance().initUserSettings();
        assertTrue(TrackingServerApi.updateUserOnServer(app, true, 1, 11, true));
        fireAlarm(new Intent(app, TrackingBroadcastReceiverAGID1.class).putExtra("agid", 1).putExtra("serviceid", 11));
        String user = OTLManager.getInstance().getMobileUserId();
        Await.until(() -> server.tracking.waypoints(user, 1).size() == 1);
        JSONObject waypoint = server.tracking.waypoints(user, 1).get(0);
        assertEquals("Stephansplatz 1\n1010 Wien", waypoint.getString("address"));
        assertEquals("AT", waypoint.getString("country_code"));
        assertEquals("Austria", waypoint.getString("country_name"));
    }

    /** Runs the receiver of the next alarm as Android would. */
    private void fireAlarm() {
        // getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
        // repeated calls move on through the schedule.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's pending intent carries the broadcast intent that the receiver is given.
        fireAlarm(shadowOf(alarm.operation).getSavedIntent());
    }

    private void fireAlarm(Intent intent) {
        // Calls onReceive directly on the test thread, without any broadcast dispatch.
        new TrackingBroadcastReceiverAGID1().onReceive(app, intent);
    }
}

package com.altetor.onetouchlocation.service;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.CaseMetMapActivity;
import com.altetor.onetouchlocation.activity.LocationAlertMapActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.fragment.ExploreFragment;
import com.altetor.onetouchlocation.fragment.ExplorePage;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreServiceTest {

    /**
     * JUnit deletes the folder and its feed files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings store of the OTLManager singleton, the one the services read their terms and
     * finders from.
     */
    private final PreferenceStore prefs = OTLManager.getInstance().getSettingsStore();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow alarm manager, used to take the next scheduled alarm and to check that none
     * remain.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Rewritten by storeCase during a test, so the next alarm sees a new case feed.
     */
    private File cases;

    @Before
    public void standIn() throws Exception {
        // Two cafes north of the phone (111 m and 222 m) and a bakery
        File venues = folder.newFile("venues.json");
        // All three venues share the phone's longitude, so each distance comes from latitude
        // alone: about 111 m for each 0.001°.
        Files.write(venues.toPath(), ("{\"venues\":[{\"id\":\"c1\",\"name\":\"Cafe Blue\",\"location\":{\"lat\":52.521,\"lng\":13.405},"
                + "\"categories\":[{\"name\":\"Coffee Shop\"}],\"contact\":{\"formattedPhone\":\"+49 30 1\"}},"
                + "{\"id\":\"c2\",\"name\":\"Red Beans\",\"location\":{\"lat\":52.522,\"lng\":13.405},\"categories\":[{\"name\":\"Cafe\"}]},"
                + "{\"id\":\"b1\",\"name\":\"Bakery\",\"location\":{\"lat\":52.5201,\"lng\":13.405}}]}").getBytes("UTF-8"));
        // Starts with one case 0.001° north of the phone, about 111 m, with severity 2.
        cases = folder.newFile("cases.json");
        storeCase(52.521, 2);
        StandInServer.start().foursquare.dataFile = venues;
        StandInServer.start().nearestCase.dataFile = cases;
        // Symptoms 1 and 3 match the case's kvMap, so that case counts as met.
        prefs.storeString("expl_finder_params", "finder_symptom1,finder_symptom3");
        giveFix(52.52, 13.405);
    }

    /** The case the nearest-case page knows: symptoms 1 and 3, on the phone's meridian. */
    private void storeCase(double lat, int severity) throws Exception {
        // Only the latitude and severity change. For example, lat 52.5215 puts the case 0.0005°
        // (about 55 m) from the first one.
        Files.write(cases.toPath(), ("{\"cases\":[{\"page\":1,\"kvMap\":{\"symptom1\":\"1\",\"symptom2\":\"0\",\"symptom3\":\"1\"},"
                + "\"severity\":" + severity + ",\"lat\":" + lat + ",\"lng\":13.405,\"timestampLocationUpdate\":\"2020-04-01 10:00:00\","
                + "\"timestampStart\":\"2020-04-01 09:00:00\"}]}").getBytes("UTF-8"));
    }

    /** The phone's fix as the receivers keep it, so they don't wait for the location providers. */
    private static void giveFix(double lat, double lng) {
        // The fix is written to both places the code reads: the receivers' static current location
        // and the location the manager saves.
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The time is set to now so the fix has no age when the receiver checks it.
        fix.setTime(System.currentTimeMillis());
        BaseLocationPollingBroadcastReceiver.currentLocation = new LocationInfo(fix);
        OTLManager.getInstance().saveLocation(fix);
    }

    /** Delivers the next alarm to a new receiver, as Android does, and waits until the condition holds. */
    private void fireAlarmUntil(BooleanSupplier condition) throws Exception {
        // The alarm's PendingIntent keeps the broadcast intent. Its component names the receiver
        // class, which the next line builds and calls directly.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(alarm.getComponent().getClassName()).getConstructor().newInstance()).onReceive(app, alarm);
        // Work runs off the main thread, so the condition is polled and not checked once.
        Await.until(condition);
    }

    /** The place's notification (its id is the hash of the venue id), or null. */
    private Notification placeNotification(String venueId) {
        // hashCode of the venue id, for example "c1".hashCode(), is the notification id.
        return shadowOf(notifications).getNotification(venueId.hashCode());
    }

    private Notification caseNotification() {
        // Case notifications are recognised by a content intent that opens CaseMetMapActivity.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().equals(CaseMetMapActivity.class.getName())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Opens both DAOs and closes them again so no database stays open between polls.
     */
    private long stored(boolean places) {
        PlaceDao placeDao = new PlaceDao(app);
        CaseDao caseDao = new CaseDao(app);
        placeDao.open();
        caseDao.open();
        long count = places ? placeDao.count() : caseDao.count();
        placeDao.close();
        caseDao.close();
        return count;
    }

    /**
     * Service id 1000 + agid, matching startService, picks the log of that service.
     */
    private static ErrorReporter.ServiceLogEntry lastLog(int agid) {
        return ErrorReporter.getInstance().getLastLogEntry(agid, 1000 + agid, false);
    }

    private void startService(Class<? extends ExploreService> type, int agid) {
        // Gives the same extras the app gives: agid, and service id 1000 + agid. startCommand(0,
        // 1) is flags 0 and start id 1.
        Robolectric.buildService(type, new Intent(app, type).putExtra("agid", agid).putExtra("serviceid", 1000 + agid)).create().startCommand(0, 1);
    }

    @Test
    public void placesNearMeNotifyAndOpenOnTheMap() throws Exception {
        // The sound flag for group 0, which sets the sound of the notification channel checked
        // below.
        prefs.storeBoolean("service_explore_agid0_sound", true);
        ExploreFragment page = ExplorePage.open(0);
        ((EditText) ExplorePage.view(page, R.id.EditTextSearchTerm1)).setText("cafe");
        // Pressing Start with a search term set must start ExploreService, whose intent is then
        // taken from the queue.
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExploreService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and started.
        ServiceController<ExploreService> service = Robolectric.buildService(ExploreService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        giveFix(52.52, 13.405); // after the start, which drops what an earlier run kept
        TextView status = ExplorePage.view(page, R.id.textViewStatus);
        // The page's status line follows the service at once.
        assertEquals(app.getString(R.string.services_status_running), status.getText().toString());

        // One alarm runs one search around the fix.
        fireAlarmUntil(() -> placeNotification("c1") != null);
        // One place stored after the search: Cafe Blue.
        assertEquals(1, stored(true));
        // 52.521 minus 52.52 is 0.001°, or 111 m, which is the distance shown in the title.
        assertEquals("Cafe Blue in 111m", shadowOf(placeNotification("c1")).getContentTitle().toString());
        // the open page's last line tells of the find at once
        TextView lastLine = ExplorePage.view(page, R.id.textViewLastUpdate);
        // The expected text for the find, with name, distance in metres and "500".
        String found = app.getString(R.string.service_explore_agid0_found_place, "Cafe Blue", "111", "500");
        Await.until(() -> lastLine.getText().toString().endsWith(found));
        // its sound is named by the numeric id 2131755010: the raw sound "notification"
        assertEquals("android.resource://" + app.getPackageName() + "/2131755010",
                notifications.getNotificationChannel("com.altetor.onetouchlocation.explore.notify.0.1000").getSound().toString());
        assertEquals("notification", app.getResources().getResourceEntryName(2131755010));

        // a tap opens the map screen with the place and its marker
        FragmentActivity map = Robolectric.buildActivity(LocationAlertMapActivity.class,
                shadowOf(placeNotification("c1").contentIntent).getSavedIntent()).setup().get();
        // The map screen shows the same title as the notification, and the venue's phone number.
        assertEquals("Cafe Blue in 111m", ((TextView) map.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(app.getString(R.string.phone_prefix, "+49 30 1"), ((TextView) map.findViewById(R.id.textViewPhone)).getText().toString());
        // The first marker sits on Cafe Blue's latitude.
        assertEquals(52.521, ExplorePage.map(map).getMarkers().get(0).getPosition().latitude, 1e-9);

        // Stop stops the service, which ends its alarm chain
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        // Stop on the page must stop ExploreService.
        assertEquals(ExploreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The controller has to be destroyed for the service's onDestroy to run, and that is what
        // cancels the alarm.
        service.destroy();
        ShadowLooper.idleMainLooper();
        // No alarm is left, so no receiver runs after the stop.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.services_status_stopped), status.getText().toString());
    }

    @Test
    public void searchesAgainOnlyAfterMovingAndNotifiesEachPlaceOnce() throws Exception {
        // The search term read by the group 0 service.
        prefs.storeString("alert_term_01", "cafe");
        startService(ExploreService.class, 0);
        giveFix(52.52, 13.405);
        fireAlarmUntil(() -> placeNotification("c1") != null);
        // The next alarm is set about 600000 ms (10 min) ahead, within a 5 s margin for the time
        // the test takes.
        assertEquals(System.currentTimeMillis() + 600000, alarms.peekNextScheduledAlarm().triggerAtTime, 5000);

        // same place, terms and radius: no search (the next alarm's receiver knows the last search)
        fireAlarmUntil(() -> lastLog(0).message.startsWith("Not checking locations. Distance from last check: 0 m"));
        // No second search ran, so Red Beans is still unannounced.
        assertNull(placeNotification("c2"));

        // 33 m further: a new search; Cafe Blue was found within the day, Red Beans is new
        giveFix(52.5203, 13.405);
        fireAlarmUntil(() -> placeNotification("c2") != null);
        // Red Beans stored, and Cafe Blue not stored a second time.
        assertEquals(2, stored(true));

        // without internet nothing is searched and the log says why
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Waits for the error entry, which holds the no-internet message.
        fireAlarmUntil(() -> lastLog(0).isError);
        assertEquals(app.getString(R.string.no_internet_no_explore), lastLog(0).message);
    }

    @Test
    public void metCaseNotifiesAndOpensOnTheMap() throws Exception {
        // Group 1 needs Pro and Ultimate; both are stored in the settings store here.
        prefs.storeBoolean("keyPrefIsPro", true);
        prefs.storeBoolean("keyPrefIsSubs", true);
        prefs.storeBoolean("service_explore_agid1_sound", true);
        ExploreFragment page = ExplorePage.open(1);
        // One checkbox for each stored finder, two in all.
        assertEquals(2, ((LinearLayout) ExplorePage.view(page, R.id.containerFinderCheckboxes)).getChildCount());
        // Start opens the editor page, which starts the service when its finders are saved
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        // For group 1, Start only opens the editor. The test then starts the service itself, as
        // saving the finders would.
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        startService(ExploreServiceAGID1.class, 1);

        fireAlarmUntil(() -> caseNotification() != null);
        // One case stored in the case database.
        assertEquals(1, stored(false));
        String caseText = shadowOf(caseNotification()).getContentText().toString();
        TextView lastLine = ExplorePage.view(page, R.id.textViewLastUpdate);
        // The page's last line ends with the notification text.
        Await.until(() -> lastLine.getText().toString().endsWith(caseText));
        // The case is 0.001° north, so the title gives "111".
        assertEquals(app.getString(R.string.explore_new_case_alert_corona_notification_title, "111"),
                shadowOf(caseNotification()).getContentTitle().toString());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notification_symptom,
                notifications.getNotificationChannel("com.altetor.onetouchlocation.explore.notify.1.1001").getSound().toString());

        FragmentActivity map = Robolectric.buildActivity(CaseMetMapActivity.class,
                shadowOf(caseNotification().contentIntent).getSavedIntent()).setup().get();
        // The case's kvMap has symptom1 and symptom3 set to "1", so the header counts 2 and the
        // symptom line reads "1, 3".
        assertEquals(app.getString(R.string.service_explore_agid1_met_case_with_x_symptoms, "2"),
                ((TextView) map.findViewById(R.id.txtHeader)).getText().toString());
        assertEquals("1, 3", ((TextView) map.findViewById(R.id.txtSymptoms)).getText().toString());
        assertEquals(app.getString(R.string.approx_x_meter_apart, "111"), ((TextView) map.findViewById(R.id.txtDistance)).getText().toString());
        GoogleMap shown = ExplorePage.map(map);
        // Two markers; the second sits on the case's latitude.
        assertEquals(2, shown.getMarkers().size());
        assertEquals(52.521, shown.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void aCaseMetWithin25mIsStoredOnce() throws Exception {
        // The log message expected when a check finds no new case.
        String noResults = app.getString(R.string.service_explore_agid1_no_results);
        startService(ExploreServiceAGID1.class, 1);
        fireAlarmUntil(() -> stored(false) == 1);

        // 0.00015° from the first case is about 17 m, under 25 m, so it counts as the case already
        // stored.
        storeCase(52.52115, 2); // the same case 17 m away: known
        fireAlarmUntil(() -> noResults.equals(lastLog(1).message));
        // Still one stored case.
        assertEquals(1, stored(false));

        // 0.0005° is about 55 m, past 25 m, so it is a new meeting.
        storeCase(52.5215, 2); // 55 m away: another meeting
        fireAlarmUntil(() -> stored(false) == 2);

        // Same spot as the first case but severity 4, so it is stored as a third case.
        storeCase(52.521, 4); // other symptoms at the first place: another case
        fireAlarmUntil(() -> stored(false) == 3);

        // no case matching the finders: nothing stored, "no new case" in the log
        prefs.storeString("expl_finder_params", "finder_symptom2");
        fireAlarmUntil(() -> noResults.equals(lastLog(1).message));
        // Nothing was added.
        assertEquals(3, stored(false));
    }

    /** A case with all symptoms, met after an ordinary one, still alerts loudly with its own sound. */
    @Test
    public void aCaseWithAllSymptomsAfterAnOrdinaryOneAlertsLoudly() throws Exception {
        // Sound on, so the channel carries a sound to check.
        prefs.storeBoolean("service_explore_agid1_sound", true);
        startService(ExploreServiceAGID1.class, 1);
        fireAlarmUntil(() -> stored(false) == 1);

        // Severity 10 at 55 m: a new meeting, which has all symptoms.
        storeCase(52.5215, 10); // 55 m away, all symptoms
        String positive = app.getString(R.string.explore_new_case_alert_corona_notification_text_positive_covid19);
        // The positive text is a format string, so it is matched on its part before the first '%'.
        fireAlarmUntil(() -> notificationStartingWith(positive.substring(0, positive.indexOf('%'))) != null);
        NotificationChannel channel = notifications.getNotificationChannel(
                notificationStartingWith(positive.substring(0, positive.indexOf('%'))).getChannelId());
        // This alert's channel has high importance and the covid19 raw sound.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notification_covid19, channel.getSound().toString());
    }

    /**
     * The first notification whose content text starts with the given text, or null if none does.
     */
    private Notification notificationStartingWith(String text) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (shadowOf(n).getContentText().toString().startsWith(text)) {
                return n;
            }
        }
        return null;
    }
}

/*
 * Drives the Tracking tab's first page end to end under Robolectric. Every test launches the app
 * through SplashActivity into BottomNavigationActivity, clicks views on the TrackingFragment and
 * answers the latest AlertDialog. It then checks started and stopped services and activities,
 * scheduled alarms, toasts, the clipboard, the PreferenceStore and the TrackingServer from
 * StandInServer.start(). Preferences and OTLManager come from a singleton, so tests write the keys
 * they depend on. open() must run again after a Pro or subscription flag changes, so a fresh
 * activity reads it. Most actions idle the main looper so posted work and dialogs exist before
 * assertions; server round trips are waited for with Await.until.
 */
package com.altetor.onetouchlocation.fragment;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.activity.SubscribeActivity;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.service.TrackingService;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StandInServer;
import stubserver.TrackingServer;

/** The Tracking tab's page 0 (private tracking: group 0, service 10), reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TrackingFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings store reached through the OTLManager singleton and kept between tests; each test
     * writes the flags it needs (terms, Pro, subscription, interval, cached waypoints) before or
     * between open() calls.
     */
    private final PreferenceStore prefs = OTLManager.getInstance().getSettingsStore();
    /**
     * Shadow of the system alarm manager, used to read the next scheduled alarm, fire it by hand
     * and check that stopping leaves none.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Tracking part of the server; its users map is emptied in setUp so a test only sees the users
     * it registers.
     */
    private TrackingServer server;
    /**
     * Replaced by every open(), together with main and page, so after a second open() all helpers
     * act on the new activity.
     */
    private ActivityController<BottomNavigationActivity> controller;
    private BottomNavigationActivity main;
    private TrackingFragment page;

    @Before
    public void setUp() throws Exception {
        // Clears server users and marks the terms as agreed so the page content shows at once; the
        // terms test overrides the flag with 0 before opening.
        server = StandInServer.start().tracking;
        server.users.clear();
        prefs.storeInt("gpstracking_terms_agreed", 1);
    }

    /** launcher -> Tracking tab (tab extra 1) -> page 0 */
    private void open() {
        // The launch intent carries tab extra 1; main is then built from the intent the splash
        // screen actually started, not from a hand-made one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("tab", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        controller = Robolectric.buildActivity(BottomNavigationActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // Idling lets the fragment's attach and posted setup finish before OTLManager is asked for
        // the current fragment.
        ShadowLooper.idleMainLooper();
        page = (TrackingFragment) OTLManager.getInstance().getCurrentFragment();
    }

    /** The stand-in server knows the app's user with the app's password. */
    private TrackingServer.User knownToServer() {
        // initUserSettings runs before the user id and group-0 password are read, so the server
        // entry matches the credentials the app will send.
        OTLManager.getInstance().initUserSettings();
        TrackingServer.User user = new TrackingServer.User();
        user.passwords.put(0, OTLManager.getInstance().getAccessGroupSettings(0).getPassword());
        server.users.put(OTLManager.getInstance().getMobileUserId(), user);
        return user;
    }

    private ServiceController<TrackingService> runService(Intent start) {
        // startCommand(0, 1) passes no flags and start id 1; idling then runs whatever the service
        // posted from onCreate or onStartCommand.
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void click(int id) {
        // The looper is idled after the click so listeners' posted work and any dialog happen
        // before the caller asserts.
        page.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets text without idling; work posted by text watchers only runs at the next idle, as the
     * cockpit test relies on with its two-second idle.
     */
    private void type(int id, String text) { ((TextView) page.getView().findViewById(id)).setText(text); }

    /**
     * Reads through the activity's view tree rather than the page's.
     */
    private String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

    private String s(int id) { return app.getString(id); }

    /**
     * Latest AlertDialog shown in the test; title() and answer() act on it, so they must follow
     * the click that opens it.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title() { return shadowOf(dialog()).getTitle().toString(); }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes the next recorded activity start, so successive calls return the starts in order
     * and null once none remain.
     */
    private Intent next() { return shadowOf(main).getNextStartedActivity(); }

    private static String cls(Intent intent) { return intent.getComponent().getClassName(); }


    @Test
    public void startTrackingRunsTheServiceWhoseAlarmSendsWaypoints() throws Exception {
        open();
        knownToServer();
        String user = OTLManager.getInstance().getMobileUserId();
        // Last known GPS fix the first waypoint should carry; its latitude 48.2 is checked on the
        // server side.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        click(R.id.buttonStartStop);
        // location with background is asked for; the grant resumes the start (slip: it did not)
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        shadowOf(app).grantPermissions(asked);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every asked permission, so
        // this reports a full grant back to the activity.
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        assertEquals(s(R.string.gps_tracking_battery_mode_title), title());
        answer(AlertDialog.BUTTON_NEUTRAL); // go on without the exemption

        // The shadow only records the start request, so the service is built and started by hand
        // from that very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), cls(started));
        TrackingService service = runService(started).get();
        // The foreground notification id equals the page's service id 10.
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(s(R.string.service_notification_tracking_agid_0_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertTrue(OTLManager.getInstance().isServiceRunning(10));
        assertEquals(s(R.string.services_status_running), text(R.id.textViewStatus));
        // the page's tab is marked, with its own title (slip: group 1's)
        TabLayout tabs = main.findViewById(R.id.tab_layout_tracking);
        // A filled circle in front of the tab's own title marks the page whose service runs.
        assertEquals("\u25cf " + s(R.string.tab_tracking_accessgroup_id_0), tabs.getTabAt(0).getText().toString());

        // the alarm fires at once and sends a waypoint; the receiver sets the next one an interval later
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first alarm is due now or earlier, which is why firing it at once matches a real
        // device.
        assertTrue(first.triggerAtTime <= System.currentTimeMillis());
        alarms.fireAlarm(first);
        ShadowLooper.idleMainLooper();
        Await.until(() -> server.waypoints(user, 0).size() == 1);
        assertEquals(48.2, server.waypoints(user, 0).get(0).getDouble("lat"), 0.001);
        // The next alarm lies about 30 minutes out: at most 1800000 ms, allowing up to ten seconds
        // for the test itself.
        long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(next > 1790000 && next <= 1800000);
        // the last log line (after "started") tells of it
        Await.until(() -> text(R.id.textViewLastUpdate).endsWith(s(R.string.service_tracking_agid_0_successfully_sent_loc)));
    }

    @Test
    public void stopAsksAboutCachedWaypointsThenEndsTheServiceAndItsAlarm() throws Exception {
        open();
        knownToServer();
        // The service is started directly for group 0 and service 10 instead of through the
        // button, so the button now acts as stop.
        ServiceController<TrackingService> service = runService(new Intent(app, TrackingService.class).putExtra("agid", 0).putExtra("serviceid", 10));
        // A cached waypoint for group 0 is what makes stop ask about it before stopping.
        prefs.storeString("cached_waypoints_agid0", "[{\"lat\":48.2,\"lon\":16.37,\"address\":\"\"}]");

        click(R.id.buttonStartStop);
        answer(AlertDialog.BUTTON_NEUTRAL); // cancel: tracking goes on
        assertNull(shadowOf(app).getNextStoppedService());
        click(R.id.buttonStartStop);
        answer(AlertDialog.BUTTON_NEGATIVE); // delete the cached waypoints and stop
        assertEquals("", prefs.getString("cached_waypoints_agid0"));
        assertEquals(TrackingService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        // The stop is only recorded, so destroy is called by hand; its teardown must cancel the
        // alarm and unregister service 10.
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(OTLManager.getInstance().isServiceRunning(10));

        // a second on, the service still reports running: the force-stop link shows and stops it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Registering 10 again a second after stop stands for a service that still reports
        // running, which is when the force-stop link must appear.
        OTLManager.getInstance().registerRunningService(10);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtForceStop).getVisibility());
        click(R.id.txtForceStop);
        assertEquals(TrackingService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void saveSettingsCreatesTheUserFirstThenUpdatesIt() throws Exception {
        open(); // free: the personal fields offer the upgrade; a code under 3 characters is refused
        // For a free user a click on the name field opens the upgrade screen instead of editing
        // it.
        click(R.id.EditTextName);
        assertEquals(UpgradeToProActivity.class.getName(), cls(next()));
        type(R.id.editPassword, "ab");
        click(R.id.buttonSavePassword);
        assertEquals(String.format(s(R.string.gps_tracking_access_code_too_short), "3"), shadowOf(dialog()).getMessage().toString());
        assertNull(OTLManager.getInstance().getAccessGroupSettings(0).getPasswordNew()); // neither kept nor sent

        // The Pro flag is read when the page is built, hence the second open().
        prefs.storeBoolean("keyPrefIsPro", true);
        open();
        // The markup in the name reaches the server with its angle brackets removed, as the
        // expected "Anna b" shows.
        type(R.id.EditTextName, "Anna <b>");
        type(R.id.editPassword, "abc");
        click(R.id.buttonSavePassword);
        Await.until(() -> s(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast()));
        TrackingServer.User user = server.users.get(OTLManager.getInstance().getMobileUserId());
        assertEquals("Anna b", user.name);
        assertEquals("abc", user.passwords.get(0));
        assertEquals("abc", OTLManager.getInstance().getAccessGroupSettings(0).getPassword());

        // Without the reset, the wait below would pass at once on the first save's toast.
        ShadowToast.reset();
        type(R.id.editPassword, "xyz9");
        click(R.id.buttonSavePassword);
        Await.until(() -> s(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The same object means the second save updated the existing server user rather than
        // creating a new one.
        assertSame(user, server.users.get(OTLManager.getInstance().getMobileUserId())); // updated, not created
        assertEquals("xyz9", user.passwords.get(0));
    }

    @Test
    public void intervalSpinnerKeepsFreeUsersAt30MinutesAndShortOnesForSubscribers() {
        String key = "service_tracking_agid0_interval_sec";
        // 600 s stored before opening; a free user's page puts it back to 1800 s.
        prefs.storeInt(key, 600);
        open();
        assertEquals(1800, prefs.getInt(key, 0));
        Spinner spinner = main.findViewById(R.id.spinnerInterval);
        // A free user is stopped at the touch on the spinner, with the upgrade dialog, before any
        // item can be chosen.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(s(R.string.udpgrade_necessary), title());

        prefs.storeBoolean("keyPrefIsPro", true);
        open();
        spinner = main.findViewById(R.id.spinnerInterval);
        spinner.setSelection(2); // 3 minutes: subscribers only
        ShadowLooper.idleMainLooper();
        assertEquals(1800, prefs.getInt(key, 0));
        // A refused choice leaves 1800 s stored and moves the spinner to position 6 while the
        // subscription screen opens.
        assertEquals(6, spinner.getSelectedItemPosition());
        assertEquals(SubscribeActivity.class.getName(), cls(next()));
        // Position 4 is open to Pro users and stores 600 s.
        spinner.setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals(600, prefs.getInt(key, 0));

        prefs.storeBoolean("keyPrefIsSubs", true);
        open();
        spinner = main.findViewById(R.id.spinnerInterval);
        // With a subscription even position 0 is allowed and stores 60 s.
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(60, prefs.getInt(key, 0));
    }

    @Test
    public void theTrackLinkIsMailedShownCopiedOpenedAndShared() {
        open();
        String url = OTLManager.getInstance().getTrackingUrl(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        click(R.id.buttonSendByMail);
        // Mail goes through a chooser; the wrapped intent's text must contain the tracking link.
        assertTrue(next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(url));
        click(R.id.buttonShowAndCopyLink);
        assertEquals(url, shadowOf(dialog()).getMessage().toString());
        // The positive button copies the link; the neutral one, below, opens it as a view intent's
        // data.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(url, clipboard.getText().toString());
        click(R.id.buttonShowAndCopyLink);
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(url, next().getDataString());
        click(R.id.buttonShowTrack);
        Intent track = next();
        assertEquals(WebViewActivity.class.getName(), cls(track));
        // The track view gets the link with "&d=an" appended, the same suffix the cockpit URL
        // gets.
        assertEquals(url + "&d=an", track.getStringExtra("url"));

        // share: Facebook, e-mail, SMS, copy, other apps (the host creates Facebook's init provider at start)
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".FacebookInitProvider").close();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Cleared so that only the copy item can put the link back on the clipboard.
        clipboard.setText("");
        // One entry per share-dialog item in order: the class or action the started intent must
        // have, or null for the copy item, which starts nothing.
        String[] expected = {"com.facebook.FacebookActivity", Intent.ACTION_CHOOSER, Intent.ACTION_SEND, null, Intent.ACTION_CHOOSER};
        for (int item = 0; item < expected.length; item++) {
            click(R.id.buttonShareTrack);
            shadowOf(dialog()).clickOnItem(item);
            ShadowLooper.idleMainLooper();
            Intent shared = next();
            if (expected[item] == null) {
                assertNull(shared);
                assertEquals(url, clipboard.getText().toString());
            } else {
                // An intent with an explicit component is compared by class name, any other by its
                // action.
                assertTrue(item + ": " + shared, expected[item].equals(shared.getComponent() != null ? cls(shared) : shared.getAction()));
            }
        }
    }

    @Test
    public void cockpitAndExternalServerNeedProAndSubscription() {
        open();
        click(R.id.buttonCockpitShow);
        // For a free user the cockpit dialog's positive button leads to the upgrade screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpgradeToProActivity.class.getName(), cls(next()));
        click(R.id.btnExternalServerOnOff);
        // The external server switch stays off while the user is free.
        assertEquals("off", prefs.getString("ext_server_onoff"));

        prefs.storeBoolean("keyPrefIsPro", true);
        click(R.id.buttonCockpitShow);
        // Pro alone is not enough for the cockpit: it leads to the subscription screen.
        assertEquals(SubscribeActivity.class.getName(), cls(next()));

        prefs.storeBoolean("keyPrefIsSubs", true);
        click(R.id.buttonCockpitShow);
        Intent cockpit = next();
        assertEquals(WebViewActivity.class.getName(), cls(cockpit));
        assertEquals(OTLManager.getInstance().getCockpitUrl(0) + "&d=an", cockpit.getStringExtra("url"));
        // URL and parameters are stored two seconds after typing; then the server can be switched on
        type(R.id.edtExternalServerUrl, "https://localhost/otl");
        type(R.id.edtExternalServerUrlParams, "key=1");
        // Two seconds of looper time let the delayed store of both fields run before the switch is
        // tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("https://localhost/otl", prefs.getString("ext_server_url"));
        assertEquals("key=1", prefs.getString("ext_server_url_params"));
        click(R.id.btnExternalServerOnOff);
        assertEquals("on", prefs.getString("ext_server_onoff"));
    }

    @Test
    public void deleteDataTellsHowManyWaypointsTheServerDeleted() throws Exception {
        open();
        TrackingServer.User user = knownToServer();
        // Two waypoints for group 0, so the success toast must report 2.
        user.waypoints.put(0, new ArrayList<>(Arrays.asList(new JSONObject(), new JSONObject())));
        click(R.id.buttonDeleteData);
        answer(AlertDialog.BUTTON_POSITIVE);
        Await.until(() -> app.getString(R.string.deleting_data_success, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user.waypoints.get(0).isEmpty());
    }

    /** The user leaves the screen before the server answers: the answer is still told (slip: a crash on the gone page). */
    @Test
    public void deleteDataAnswerIsToldAfterTheUserLeft() throws Exception {
        open();
        TrackingServer.User user = knownToServer();
        user.waypoints.put(0, new ArrayList<>(Arrays.asList(new JSONObject())));
        click(R.id.buttonDeleteData);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits up to 200 × 50 ms = 10 s on the test thread until the server has emptied the list,
        // without idling the main looper, so the app has not handled the answer yet.
        for (int i = 0; i < 200 && !user.waypoints.get(0).isEmpty(); i++) {
            Thread.sleep(50); // the server deletes; its answer is not shown yet
        }
        // The activity is torn down before the answer is handled; the toast must still appear
        // afterwards.
        controller.pause().stop().destroy();
        Await.until(() -> app.getString(R.string.deleting_data_success, 1).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void termsMustBeAcceptedBeforeThePageShows() throws Exception {
        // Terms not agreed, so opening shows the terms dialog instead of the page.
        prefs.storeInt("gpstracking_terms_agreed", 0);
        open();
        Await.until(() -> dialog() != null && dialog().isShowing());
        assertEquals(s(R.string.gps_tracking_terms_header), title());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps the page content hidden; the accept button below offers the dialog
        // again.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutContainer).getVisibility());
        click(R.id.buttonAcceptTerms);
        Await.until(() -> dialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("gpstracking_terms_agreed", 0));
    }

    @Test
    public void theEndOfThe24hProStopsTrackingAndExploreThenFreeUsersGetTheInterstitial() {
        knownToServer();
        prefs.storeBoolean("keyPrefIsPro", true);
        // The Pro start time lies 25 hours back, past the 24-hour window, so open() ends Pro.
        prefs.storeLong("keyPrefA24hPT", System.currentTimeMillis() - 25 * 3600 * 1000L);
        prefs.storeInt("keyPrefInterstitialCounter", 22);
        // Services 10 and 1000 are registered as running so the end of Pro has both a tracking and
        // an explore service to stop.
        OTLManager.getInstance().registerRunningService(10);
        OTLManager.getInstance().registerRunningService(1000);
        open();
        assertFalse(OTLManager.getInstance().isPro());
        // tracking 10 is stopped as tracking, explore 1000 as explore (slip: as tracking)
        assertEquals(TrackingService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        // Stopped services are recorded in order: tracking first, then explore.
        assertEquals(ExploreService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        assertEquals(s(R.string.watch_reward_video_for_pro_over_header), title());
        assertEquals(22, prefs.getInt("keyPrefInterstitialCounter", 0)); // no ad while Pro

        // the next resume, now free, is past the count: the interstitial is requested and counting starts again
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getInt("keyPrefInterstitialCounter", -1));
    }
}

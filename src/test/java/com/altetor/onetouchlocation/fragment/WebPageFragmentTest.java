/*
 * Robolectric tests of the in-app web page: each one opens WebViewActivity, either through the
 * launcher, a tab and a pager button or directly with a url and agid extra, and then acts as the
 * page's script by calling the OTLApp bridge through WebPageDriver. They check what the app does
 * in response: the URL and headers it loads, how its WebViewClient routes links and HTTP errors,
 * which dialogs and permission requests a refused attempt raises, and which services it starts or
 * stops. State a test sets beforehand decides the branch a bridge call takes: granted permissions,
 * the terms flag in the settings store and the tier preferences. The shadow application keeps
 * started and stopped services in queues, and started() and stopped() take them off one at a time,
 * so the order of those asserts matters.
 */
package com.altetor.onetouchlocation.fragment;

import com.altetor.onetouchlocation.Await;
import static com.altetor.onetouchlocation.fragment.WebPageDriver.clickToOpen;
import static com.altetor.onetouchlocation.fragment.WebPageDriver.js;
import static com.altetor.onetouchlocation.fragment.WebPageDriver.page;
import static com.altetor.onetouchlocation.fragment.WebPageDriver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.SubscribeActivity;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.activity.WebViewActivity;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.service.ExploreServiceAGID1;
import com.altetor.onetouchlocation.service.TrackingServiceAGID1;
import com.altetor.onetouchlocation.util.OriginParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import stubserver.StandInServer;
import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {

    /**
     * The Robolectric application. Its shadow records the activities and services the app starts,
     * and the tests grant permissions through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serverUp() throws Exception {
        StandInServer.start();
    }

    /** Job 1: Tracking tab -> "show track" opens the track page with o= and the auth headers; its links and a 403. */
    @Test
    public void showTrackOpensTheServerPageWithAuthHeaders() throws Exception {
        // Tab 1 is passed as the launch extra and pager page 0 is selected. The show-track button
        // on that page must start WebViewActivity, and clickToOpen asserts that it does.
        WebPageFragment page = clickToOpen(page(1, R.id.viewpager_tracking, 0), R.id.buttonShowTrack);
        OTLManager manager = OTLManager.getInstance();
        String password0 = manager.getAccessGroupSettings(0).getPassword();
        WebView webView = webView(page);
        // An exact string match: the group 0 tracking URL with "&d=an&o=otl-android" appended, so
        // any change in the order of the parameters fails the test.
        assertEquals(manager.getTrackingUrl(0) + "&d=an&o=otl-android", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // The headers passed with the load are compared as a map with the ones TrackingServerApi
        // builds for group 0.
        assertEquals(TrackingServerApi.buildAuthHeaderMap(app, 0), headers);

        // a link to the app's web host stays inside, loaded once with the headers (slip: it was handed back to the
        // WebView, which loaded it a second time without them), with the timezone cookie set for that host
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client handled the link itself. The message appears only when it
        // returns false and the WebView would load the link on its own.
        assertTrue("loaded twice", client.shouldOverrideUrlLoading(webView, request("https://webapp.example/1/map/")));
        // The link has no query, so the origin parameter is expected with "?" rather than "&".
        assertEquals("https://webapp.example/1/map/?o=otl-android", shadowOf(webView).getLastLoadedUrl());
        // The in-app load carries the same header map as the first page.
        assertEquals(headers, shadowOf(webView).getLastAdditionalHttpHeaders());
        // The cookie is read for the host root, so it has to be set for the host and not only for
        // the exact path.
        assertEquals("OTL_YOUR_TIMEZONE_OFFSET=" + OriginParam.getTimezoneOffset(),
                CookieManager.getInstance().getCookie("https://webapp.example/"));

        // a link to another host opens outside the app
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.other.example/about")));
        // Takes the intent that the override just started off the shadow's queue.
        Intent outside = shadowOf(app).getNextStartedActivity();
        // Action and data are joined into one string so that a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " https://www.other.example/about", outside.getAction() + " " + outside.getDataString());

        // a 403 from the app's web host resets the user settings: new passwords, the user made anew on the server
        WebPageDriver.lastResetAgo(6000);
        // The call just before this puts the last reset 6 s back, past the 5 s window, so this 403
        // from the app's own host is allowed to trigger a reset.
        client.onReceivedHttpError(webView, request("https://webapp.example/1/report"), response(403));
        Map<String, TrackingServer.User> users = StandInServer.start().tracking.users;
        // The reset does not finish at once, so the test polls until all three hold: the user
        // exists on the server, group 0 has settings again, and its password equals the first
        // password the server holds for that user.
        Await.until(() -> users.containsKey(manager.getMobileUserId()) && manager.getAccessGroupSettings(0) != null
                && manager.getAccessGroupSettings(0).getPassword().equals(users.get(manager.getMobileUserId()).passwords.get(0)));
        // Shows that the settings were really renewed and not just left as they were.
        assertNotEquals(password0, manager.getAccessGroupSettings(0).getPassword());
    }

    /** Export links of the app's host open outside too; only a 403 of the app's own host resets. */
    @Test
    public void exportLinksOpenOutsideAndOnlyOwnForbiddenResets() throws Exception {
        // Opens a group 0 show-track page directly, without going through the tabs.
        WebView webView = webView(openPage("https://service.example/showtrack?a=0", 0));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Even on the app's own host an export link is handed out, and the shadow records the
        // started activity with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/1/export")));
        assertEquals("https://webapp.example/1/export", shadowOf(app).getNextStartedActivity().getDataString());

        // Opens the reset window so that only the host and the status of each error decide the
        // outcome.
        WebPageDriver.lastResetAgo(6000);
        String password0 = OTLManager.getInstance().getAccessGroupSettings(0).getPassword();
        // A 403 from a foreign host, then a 404 from the app's own host; neither should reset.
        client.onReceivedHttpError(webView, request("https://www.other.example/x"), response(403));
        client.onReceivedHttpError(webView, request("https://webapp.example/x"), response(404));
        // There is no positive state to poll for, so a short sleep and an idle give any reset
        // started elsewhere the chance to show before the password is compared.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(password0, OTLManager.getInstance().getAccessGroupSettings(0).getPassword());
    }

    /** Job 3: the page asks before it saves; given permission, terms and battery exemption a report may be made. */
    @Test
    public void attemptCheckAllowsAReportAndProtectMeForUltimate() throws Exception {
        // Every precondition of a report is met here (location permissions, terms agreed, battery
        // exemption, Pro and Ultimate), so no prompt should appear.
        grantLocation();
        OTLManager.getInstance().getSettingsStore().storeInt("gpstracking_terms_agreed", 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        setTier(true, true);
        // One stored finder. The expected answer below is built from it.
        OTLManager.getInstance().setPrefString("expl_finder_params", "finder_fever");
        // Tab 1, pager page 1: the start/stop button opens the report page for group 1.
        WebPageFragment page = clickToOpen(page(1, R.id.viewpager_tracking, 1), R.id.buttonStartStop);
        assertEquals(OTLManager.getInstance().getReportCaseUrl(1) + "&o=otl-android", shadowOf(webView(page)).getLastLoadedUrl());

        // With "1" as the last argument the answer is "0". No dialog follows, as the final assert
        // checks.
        assertEquals("0", js(page, "onContentCRUD1AttemptByWeb", "c", "1", "1"));
        // With "3" the answer is "&f=" followed by the URL-encoded JSON list of stored finders,
        // each with value 1. For example, finder_fever gives [{"key":"finder_fever","value":1}] in
        // encoded form.
        String finders = "&f=" + URLEncoder.encode("[{\"key\":\"finder_fever\",\"value\":1}]", "UTF-8");
        assertEquals(finders, js(page, "onContentCRUD1AttemptByWeb", "c", "1", "3"));
        assertEquals(finders, js(page, "onContentCRUD1AttemptByWeb", "u", "1", "3"));
        // The "d" attempt answers "0" like the "c" one.
        assertEquals("0", js(page, "onContentCRUD1AttemptByWeb", "d", "1", "1"));
        // No dialog at all, because nothing was missing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A refused attempt asks for what is missing; the permission grant hands the page's call on. */
    @Test
    public void reportAttemptAsksForPermissionThenTermsThenBatteryExemption() throws Exception {
        // Nothing is granted yet, so the first attempt has to fail on the location permission.
        WebPageFragment page = openPage("https://service.example/content/1/u/create?p=1", 1);
        // "-1" refuses the attempt and makes the activity request the permissions; the requested
        // array is read next.
        assertEquals("-1", js(page, "onContentCRUD1AttemptByWeb", "c", "1", "1"));
        String[] asked = shadowOf(page.requireActivity()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // Reports every requested permission as granted, since a zero-filled int array holds
        // PERMISSION_GRANTED (0) in each slot. Request code 1 has to match what the activity
        // checks for the grant to be passed on.
        grantLocation();
        page.requireActivity().onRequestPermissionsResult(1, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        // After the grant the app goes on to the next missing step, the terms dialog, without a
        // second call from the page.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_tracking_terms_header), shadowOf(terms).getTitle().toString());
        // Pressing Yes stores the agreement flag as 1 in the settings store.
        clickYes(terms);
        assertEquals(1, OTLManager.getInstance().getSettingsStore().getInt("gpstracking_terms_agreed", 0));

        // Permission and terms are in place now, but the battery exemption is still missing, so
        // the attempt is refused again.
        assertEquals("-1", js(page, "onContentCRUD1AttemptByWeb", "c", "1", "1"));
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_tracking_battery_mode_title), shadowOf(battery).getTitle().toString());
        // Pressing Yes sends the user to the system request, with the app's package as a package:
        // URI.
        clickYes(battery);
        Intent exemption = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:" + app.getPackageName(),
                exemption.getAction() + " " + exemption.getDataString());
    }

    /** Called from the WebView's own thread, the attempt still shows its prompt (slip: the dialog failed there, unseen). */
    @Test
    public void attemptPromptsShowWhenThePageCallsFromItsOwnThread() throws Exception {
        // Permission and terms are given beforehand, so the first refused attempt can only ask for
        // the battery exemption.
        grantLocation();
        OTLManager.getInstance().getSettingsStore().storeInt("gpstracking_terms_agreed", 1);
        WebPageFragment page = openPage("https://service.example/content/1/u/create?p=1", 1);
        // The call runs on a thread without a looper, as the WebView's bridge thread does. The
        // dialog must still show, which the next assert checks.
        assertEquals("-1", WebPageDriver.jsFromBridgeThread(page, "onContentCRUD1AttemptByWeb", "c", "1", "1"));
        assertEquals(app.getString(R.string.gps_tracking_battery_mode_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No tier is set, so the "3" attempt is refused with the upgrade teaser.
        assertEquals("-1", WebPageDriver.jsFromBridgeThread(page, "onContentCRUD1AttemptByWeb", "c", "1", "3"));
        assertEquals(app.getString(R.string.upgrade_to_ultimate_teaser_corona_protect_me_from_free),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Protect-me needs Pro, then Ultimate: else the upgrade or the subscribe offer. */
    @Test
    public void protectMeAttemptOffersUpgradeThenSubscription() throws Exception {
        // With the permission granted but no tier stored, the "3" attempt is refused.
        grantLocation();
        WebPageFragment page = openPage("https://service.example/content/1/u/create?p=3", 1);
        assertEquals("-1", js(page, "onContentCRUD1AttemptByWeb", "c", "1", "3"));
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        // With neither tier set, Yes leads to the Pro upgrade screen.
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Pro without Ultimate: the same attempt now offers the subscription.
        setTier(true, false);
        assertEquals("-1", js(page, "onContentCRUD1AttemptByWeb", "c", "1", "3"));
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SubscribeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The map page centres on the phone's saved location, after asking for the permission when needed. */
    @Test
    public void mapCentresOnThePhoneOnceLocationIsAllowed() throws Exception {
        // A fixed location saved through the manager. The map is centred on it, not on a live fix.
        Location here = new Location("gps");
        here.setLatitude(48.2082);
        here.setLongitude(16.3738);
        OTLManager.getInstance().saveLocation(here);
        WebPageFragment page = openPage("https://app-content.example/1/map/", 1);
        // The bridge call returns nothing of interest; with no location permission it only
        // requests one.
        js(page, "onCenterWebMapToAppLocation");
        String[] asked = shadowOf(page.requireActivity()).getLastRequestedPermission().requestedPermissions;
        grantLocation();
        // An all-zero result array grants everything, and request code 1 lets the pending centring
        // go ahead.
        page.requireActivity().onRequestPermissionsResult(1, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        // The coordinates are expected as floats widened to double, not as the literals, because
        // the saved location comes back in float precision.
        assertEquals("javascript:centerMapTo(" + (double) 48.2082f + "," + (double) 16.3738f + ")",
                shadowOf(webView(page)).getLastLoadedUrl());
    }

    /** Job 4: Explore tab, page 1 -> edit finders; the page's saved finders start the case explorer, deleting stops it. */
    @Test
    public void protectMeFindersStartAndStopTheCaseExplorer() throws Exception {
        // Protect-me needs Pro and Ultimate, or the editor would not open.
        setTier(true, true);
        // Tab 2, pager page 1: the finder edit button opens the editor page.
        WebPageFragment page = clickToOpen(page(2, R.id.viewpager_explore, 1), R.id.btnFinderEdit);
        OTLManager manager = OTLManager.getInstance();
        // Only the start is compared: the URL holds the mobile user id and may go on with more
        // parameters.
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().startsWith(
                "https://service.example/content/1/" + manager.getMobileUserId() + "/create?p=3"));

        // The saved finders arrive as one comma-separated string and are stored as they are.
        assertEquals("0", js(page, "onContentCRUD3DoneByWeb", "c", "1", "3", "finder_fever,finder_cough"));
        assertEquals("finder_fever,finder_cough", manager.getPrefString("expl_finder_params"));
        // Saving must start the group 1 explorer with agid 1 and service id 1001.
        Intent explorer = shadowOf(app).getNextStartedService();
        assertEquals(ExploreServiceAGID1.class.getName() + " 1 1001", explorer.getComponent().getClassName() + " "
                + explorer.getIntExtra("agid", -1) + " " + explorer.getIntExtra("serviceid", -1));

        // A delete with null finders clears the preference and stops the explorer.
        assertEquals("0", js(page, "onContentCRUD3DoneByWeb", "d", "1", "3", null));
        assertNull(manager.getPrefString("expl_finder_params"));
        assertEquals(ExploreServiceAGID1.class.getName(), stopped());
    }

    /** An update keeps a running case explorer (new finders only) and restarts a stopped one; no finders: no change. */
    @Test
    public void protectMeUpdateKeepsARunningExplorerAndRestartsAStoppedOne() throws Exception {
        // 1001 is the service id of the group 1 explorer, the one this test marks as running or
        // stopped.
        OTLManager manager = OTLManager.getInstance();
        WebPageFragment page = openPage("https://service.example/content/1/u/edit?p=3", 1);
        // Marks the explorer as running, so the update that follows only saves the finders.
        manager.registerRunningService(1001);
        js(page, "onContentCRUD3DoneByWeb", "u", "1", "3", "finder_fever");
        assertEquals("finder_fever", manager.getPrefString("expl_finder_params"));
        // Nothing started while the explorer was running.
        assertNull(started());
        // Once it is marked stopped, an update stops and starts it; both queues are checked in
        // that order.
        manager.unregisterRunningService(1001);
        js(page, "onContentCRUD3DoneByWeb", "u", "1", "3", "finder_cough");
        assertEquals(ExploreServiceAGID1.class.getName(), stopped());
        assertEquals(ExploreServiceAGID1.class.getName(), started());

        // A create with null finders keeps the stored ones and starts nothing.
        js(page, "onContentCRUD3DoneByWeb", "c", "1", "3", null);
        assertEquals("finder_cough", manager.getPrefString("expl_finder_params"));
        assertNull(started());
    }

    /** A report update restarts group 1 tracking only when it is not running; deleting the report stops it. */
    @Test
    public void reportUpdateRestartsStoppedTrackingAndDeleteStopsIt() throws Exception {
        // Tracking needs the location permission in order to be started.
        grantLocation();
        OTLManager manager = OTLManager.getInstance();
        WebPageFragment page = openPage("https://service.example/content/1/u/create?p=1", 1);
        // 11 is the id this test uses for group 1 tracking: while it is registered, an update
        // starts nothing.
        manager.registerRunningService(11);
        js(page, "onContentCRUD3DoneByWeb", "u", "1", "1", null);
        assertNull(started());

        // Deleting the report stops TrackingServiceAGID1 and unregisters id 11.
        js(page, "onContentCRUD3DoneByWeb", "d", "1", "1", null);
        assertEquals(TrackingServiceAGID1.class.getName(), stopped());
        assertFalse(manager.isServiceRunning(11));

        // With id 11 no longer running, the same update now starts tracking.
        js(page, "onContentCRUD3DoneByWeb", "u", "1", "1", null);
        assertEquals(TrackingServiceAGID1.class.getName(), started());
    }

    /**
     * Opens WebViewActivity straight from a URL and a group id, skipping the launcher and tabs.
     */
    private WebPageFragment openPage(String url, int agid) {
        return WebPageDriver.open(new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("agid", agid));
    }

    /** The class of the next service the app started (stopped), or null. */
    private String started() {
        // Taking an intent off the queue removes it, so each call sees the next started service.
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Takes the next stopped service off its queue. Every caller expects one to be there.
     */
    private String stopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    /**
     * Idles the main looper after the click so the dialog's handler has run before the next
     * assert.
     */
    private static void clickYes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Grants coarse, fine and background location together, which covers each permission the tests
     * ask for.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The tier a purchase leaves in the settings. */
    private void setTier(boolean pro, boolean ultimate) {
        // commit() writes synchronously, so the next bridge call already reads the new tier.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyPrefIsPro", pro).putBoolean("keyPrefIsSubs", ultimate).commit();
    }

    /**
     * A minimal main-frame GET request with a user gesture and no redirect. Only its URL differs
     * between calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A response with only a status code and reason, an empty header map and an empty body, enough
     * for onReceivedHttpError.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "status " + status,
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}

/*
 * Drives the tracking screen, reached the way a user does: launcher, splash, main screen, then the
 * tracking-state row. open() fills the screen field that status() reads, and clickButton and title
 * always act on the latest dialog. The tests cover the terms and battery-mode dialogs that start
 * TrackingService, a profile save that must reach the stub tracking server and appear in the
 * shared link, and that a running service 11 does not count as this screen's tracking. Preferences
 * and the OTLManager singleton carry state between the screens.
 */
package com.altetor.onetouchlocation.activity;

import com.altetor.onetouchlocation.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.service.TrackingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StandInServer;
import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class IntervalSendingActivityTest {

    /**
     * Robolectric's application, used to reach preferences, strings and the started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), so status() and the button lookups must follow a call to open().
     */
    private IntervalSendingActivity screen;

    /** Launcher -> Position tab -> the tracking-state row -> this screen. */
    private void open() {
        // The package's launch intent starts SplashActivity, which passes on to
        // BottomNavigationActivity through the next started activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs the main screen's posted work so the tracking-state row is ready to be clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.container_tracking_state).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The row must open IntervalSendingActivity, which is then built from that same intent.
        assertEquals(IntervalSendingActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(IntervalSendingActivity.class, next).setup().get();
        // Lets the screen's posted work run, such as the terms dialog or the status text.
        ShadowLooper.idleMainLooper();
    }


    private String status() {
        return ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString();
    }

    /**
     * Clicks a button of the newest dialog, then runs the main looper so work posted by its
     * handler takes effect before the next check.
     */
    private static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void job8StartTrackingRunsTheTrackingTabsService() throws Exception {
        // Granting both location permissions lets tracking start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // The terms dialog appears after open() returns, so the test waits until any dialog exists
        // before reading its title.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.gps_tracking_terms_header), title());
        // Accepting the terms leaves tracking stopped until the start button is pressed.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.services_status_stopped), status());

        screen.findViewById(R.id.buttonStartStop).performClick();
        assertEquals(app.getString(R.string.gps_tracking_battery_mode_title), title());
        // The neutral choice of the battery-mode dialog starts TrackingService.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // the service registers under the ids it is given: the Tracking tab's private page checks 10
        Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Once the service runs, id 10 is registered and the status reads as running.
        assertTrue(OTLManager.getInstance().isServiceRunning(10));
        assertEquals(app.getString(R.string.services_status_running), status());
    }

    @Test
    public void savedProfileReachesTheServerAndTheTrackLink() throws Exception {
        TrackingServer server = StandInServer.start().tracking;
        // the user's track so far: the save (a create on the server) keeps it
        String id = OTLManager.getInstance().getMobileUserId();
        TrackingServer.User known = new TrackingServer.User();
        known.waypoints.put(0, new ArrayList<>(Arrays.asList(new JSONObject().put("lat", 48.2))));
        server.users.put(id, known);
        // Pro status and agreed terms are stored before open(), so the save button is used by a
        // pro user who has accepted the terms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyPrefIsPro", true)
                .putInt("gpstracking_terms_agreed", 1).commit();
        open();
        ((EditText) screen.findViewById(R.id.EditTextName)).setText("Ann");
        ((EditText) screen.findViewById(R.id.EditTextEmail)).setText("ann@example.org");
        ((EditText) screen.findViewById(R.id.editPassword)).setText("secret7");
        screen.findViewById(R.id.buttonSavePassword).performClick();
        // Saving goes to the server off the main thread, so the test waits for the settings-saved
        // toast.
        Await.until(() -> app.getString(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast()));

        // The user is read back under the mobile user id current after the save.
        TrackingServer.User user = server.users.get(OTLManager.getInstance().getMobileUserId());
        assertEquals("Ann", user.name);
        assertEquals("ann@example.org", user.email);
        assertEquals("secret7", user.passwords.get(0));
        assertEquals(1, server.waypoints(id, 0).size());
        screen.findViewById(R.id.buttonShowAndCopyLink).performClick();
        ShadowLooper.idleMainLooper();
        String link = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The link shown in the dialog must carry the saved password and a=0; the link itself is
        // the failure message.
        assertTrue(link, link.contains("pw=secret7&a=0"));
    }

    @Test
    public void coronaReportServiceAloneIsNotThisScreensTracking() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gpstracking_terms_agreed", 1).commit();
        // Only service 11 runs, which the screen does not count as its own tracking, so it still
        // reads stopped.
        OTLManager.getInstance().registerRunningService(11);
        open();
        assertEquals(app.getString(R.string.services_status_stopped), status());
        screen.findViewById(R.id.buttonStartStop).performClick();
        ShadowLooper.idleMainLooper();
        // Start/stop therefore offers to start, with the battery-mode dialog, and stops no
        // service.
        assertEquals(app.getString(R.string.gps_tracking_battery_mode_title), title());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}

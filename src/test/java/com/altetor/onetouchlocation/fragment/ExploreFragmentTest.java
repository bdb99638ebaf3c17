/*
 * Tests the Explore page's controls through ExplorePage.open, with settings read back through the
 * shared PreferenceStore and services checked through OTLManager and the started or stopped
 * services. They cover the checks made before starting, the limits for free users and choices for
 * pro users, the force-stop link, the marker on each pager's first tab, and how many times a pager
 * handles an update broadcast after its view is made again. updatesHandled sends UPDATE_UI_EXPLORE
 * and counts the BaseFragment log lines each handled update writes.
 */
package com.altetor.onetouchlocation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.service.ExploreService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExploreFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app-wide settings store; values stored here are what the page reads when it opens.
     */
    private final PreferenceStore prefs = OTLManager.getInstance().getSettingsStore();

    /**
     * Message of the newest dialog, where the page reports why an action was refused.
     */
    private String lastDialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startNeedsATermAndTheInternet() {
        ExploreFragment page = ExplorePage.open(0);
        ((EditText) ExplorePage.view(page, R.id.EditTextSearchTerm1)).setText("  ");
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        assertEquals(app.getString(R.string.please_enter_search_term), lastDialogMessage());

        ((EditText) ExplorePage.view(page, R.id.EditTextSearchTerm1)).setText("cafe");
        // With no active network, start stops at the no-internet message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        assertEquals(app.getString(R.string.no_internet_connection_no_function), lastDialogMessage());
        // Neither refusal starts a service, yet the typed term "cafe" is still saved.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("cafe", prefs.getString("alert_term_01"));
    }

    @Test
    public void freeUsersGetOneTermAnd500mProUsersChoose() {
        // A free user's stored radius of 1000 is reset to 500 when the page opens.
        prefs.storeInt("service_explore_agid0_radius", 1000);
        ExploreFragment page = ExplorePage.open(0);
        assertEquals(500, prefs.getInt("service_explore_agid0_radius", 0));
        Spinner radius = ExplorePage.view(page, R.id.spinnerRadius);
        assertEquals("500 m", radius.getSelectedItem().toString());
        // Touching the radius spinner shows the pro-only message instead of opening the choices.
        radius.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(app.getString(R.string.radius_only_pro), lastDialogMessage());
        EditText term2 = ExplorePage.view(page, R.id.EditTextSearchTerm2);
        // The second term is not editable for free users; clicking it opens the upgrade screen.
        assertFalse(term2.isFocusable());
        term2.performClick();
        assertEquals(UpgradeToProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((CheckBox) ExplorePage.view(page, R.id.checkBoxVibrate)).performClick();
        // The read defaults to true, so false can only come from the value the click stored.
        assertFalse(prefs.getBoolean("service_explore_agid0_vibrate", true));
        // The sound option is hidden for free users.
        assertEquals(View.GONE, ExplorePage.view(page, R.id.checkBoxSound).getVisibility());

        // As a pro user the reopened page makes the second term editable and the radius
        // selectable.
        prefs.storeBoolean("keyPrefIsPro", true);
        page = ExplorePage.open(0);
        assertTrue(((EditText) ExplorePage.view(page, R.id.EditTextSearchTerm2)).isFocusable());
        radius = ExplorePage.view(page, R.id.spinnerRadius);
        // Position 4 in the radius list is 5000 m; running the looper lets the selection listener
        // store it.
        radius.setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, prefs.getInt("service_explore_agid0_radius", 0));
    }

    @Test
    public void forceStopLinkStopsTheExploreService() {
        // With service 1000 registered, start/stop acts as stop and stops ExploreService.
        OTLManager.getInstance().registerRunningService(1000);
        ExploreFragment page = ExplorePage.open(0);
        ExplorePage.view(page, R.id.buttonStartStop).performClick();
        assertEquals(ExploreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the service still reports running a second later: the force-stop link shows
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        OTLManager.getInstance().registerRunningService(1000);
        ShadowLooper.idleMainLooper();
        View forceStop = ExplorePage.view(page, R.id.txtForceStop);
        assertEquals(View.VISIBLE, forceStop.getVisibility());
        // The link stops the service again, unregisters 1000 and hides itself.
        forceStop.performClick();
        assertEquals(ExploreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(OTLManager.getInstance().isServiceRunning(1000));
        assertEquals(View.GONE, forceStop.getVisibility());
    }

    /** Each pager marks its first tab for that page's own service (10, 1000), not for the second page's (11, 1001). */
    @Test
    public void firstPagerTabIsMarkedOnlyWhileItsOwnServiceRuns() {
        OTLManager manager = OTLManager.getInstance();
        // Only the second page's service 1001 runs, so the first tab stays unmarked; registering
        // 1000 adds the marker and unregistering it removes it.
        manager.registerRunningService(1001);
        TabLayout explore = ExplorePage.open(0).requireActivity().findViewById(R.id.tab_layout_explore);
        String places = app.getString(R.string.tab_explore_accessgroup_id_0);
        assertEquals(places, explore.getTabAt(0).getText().toString());
        manager.registerRunningService(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("\u25cf " + places, explore.getTabAt(0).getText().toString());
        manager.unregisterRunningService(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(places, explore.getTabAt(0).getText().toString());

        // Service 11 belongs to the tracking pager's second page, so that pager's first tab keeps
        // its plain title.
        manager.registerRunningService(11);
        TabLayout tracking = WebPageDriver.page(1, R.id.viewpager_tracking, 0).requireActivity().findViewById(R.id.tab_layout_tracking);
        assertEquals(app.getString(R.string.tab_tracking_accessgroup_id_0), tracking.getTabAt(0).getText().toString());
    }

    /** A pager whose view is made again (as back from the back stack) handles each update once, and none without a view. */
    @Test
    public void pagerHandlesEachUpdateOnceAfterItsViewIsMadeAgain() {
        // The parent of the first page is the pager; the baseline count also includes handlers of
        // other screens still open.
        Fragment pager = ExplorePage.open(0).requireParentFragment();
        int handled = updatesHandled(); // this pager's, with those of screens still open
        FragmentManager manager = pager.getParentFragmentManager();
        // Detaching destroys the pager's view, so it handles one update fewer.
        manager.beginTransaction().detach(pager).commitNow();
        assertEquals(handled - 1, updatesHandled());
        // Attaching makes the view again, and the count returns to the baseline rather than
        // exceeding it, so the pager handles each update once.
        manager.beginTransaction().attach(pager).commitNow();
        assertEquals(handled, updatesHandled());
    }

    /**
     * Clears the log, sends one local update broadcast, runs the looper to deliver it, then counts
     * the log lines that begin with the BaseFragment update text, one per handler that ran.
     */
    private int updatesHandled() {
        ShadowLog.reset();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE"));
        ShadowLooper.idleMainLooper();
        return (int) ShadowLog.getLogsForTag("BaseFragment").stream()
                .filter(log -> log.msg.startsWith("BaseFragment UpdateUI-Broadcast")).count();
    }
}

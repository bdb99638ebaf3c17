/*
 * Starts the app from its launcher intent through SplashActivity into BottomNavigationActivity and
 * checks the bottom navigation that results. start() asserts the splash hands over and finishes,
 * builds the main screen from the handed-on intent and returns its navigation view. The tests
 * cover the tab order, choosing a tab through the "tab" extra, marking tab titles for running
 * services, one banner per main screen, and the update receiver being registered once, only while
 * the screen is resumed.
 */
package com.altetor.onetouchlocation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs the main looper after setup so posted work, such as selecting a tab or marking titles,
     * is done before the caller reads the view.
     */
    private static BottomNavigationView start(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BottomNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.bottomNavigationView);
    }

    /**
     * The package's launch intent, so each test starts as the launcher would.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void launchShowsTheFourTabsInOrder() {
        BottomNavigationView nav = start(launcher());
        Menu menu = nav.getMenu();
        int[] ids = {R.id.navigation_button_position, R.id.navigation_button_tracking,
                R.id.navigation_button_explore, R.id.navigation_button_more};
        // Exactly four items, in the order position, tracking, explore, more.
        assertEquals(4, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        assertEquals(R.id.navigation_button_position, nav.getSelectedItemId());
    }

    @Test
    public void tabExtraSelectsTheItemByPosition() {
        // "tab" is an index into the menu: 2 picks the third item, explore.
        assertEquals(R.id.navigation_button_explore, start(launcher().putExtra("tab", 2)).getSelectedItemId());
        // a value outside 0..3 keeps the first item
        assertEquals(R.id.navigation_button_position, start(launcher().putExtra("tab", 7)).getSelectedItemId());
    }

    @Test
    public void runningServicesMarkTheirTabTitles() {
        // A running service 10 marks the tracking tab's title with a leading marker and a space,
        // while explore stays plain.
        OTLManager.getInstance().registerRunningService(10);
        Menu menu = start(launcher()).getMenu();
        String track = RuntimeEnvironment.getApplication().getString(R.string.tab_track);
        String explore = RuntimeEnvironment.getApplication().getString(R.string.tab_explore);
        assertEquals("\u25CF " + track, menu.findItem(R.id.navigation_button_tracking).getTitle().toString());
        assertEquals(explore, menu.findItem(R.id.navigation_button_explore).getTitle().toString());

        OTLManager.getInstance().unregisterRunningService(10);
        // With only 1001 running, the marker moves from the tracking title to the explore title.
        OTLManager.getInstance().registerRunningService(1001);
        menu = start(launcher()).getMenu();
        assertEquals(track, menu.findItem(R.id.navigation_button_tracking).getTitle().toString());
        assertEquals("\u25CF " + explore, menu.findItem(R.id.navigation_button_explore).getTitle().toString());
    }

    /** A second main screen (as from a notification) shows a banner of its own (slip: the first one's stayed in the first). */
    @Test
    public void eachMainScreenShowsItsOwnBanner() {
        // Two main screens started one after the other must each hold exactly one banner view.
        for (int i = 0; i < 2; i++) {
            ViewGroup ads = start(launcher()).getRootView().findViewById(R.id.containerAdview);
            assertEquals(1, ads.getChildCount());
        }
    }

    /** The update receiver is held while the screen is in front, once however often it was resumed (slip: once per resume). */
    @Test
    public void updatesReachOnlyTheScreenInFrontAndOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        ActivityController<BottomNavigationActivity> main = Robolectric.buildActivity(BottomNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // Two pause/resume rounds must leave the receiver registered once, not once per resume.
        main.pause().resume().pause().resume();
        assertEquals(1, updateReceivers(main.get()));
        main.pause();
        // Pausing unregisters it, so a paused screen gets no updates.
        assertEquals(0, updateReceivers(main.get()));
    }

    /**
     * Counts how often this screen's own updateReceiver appears among the receivers that match the
     * tracking update action, so duplicate registrations show as a count above 1.
     */
    private static int updateReceivers(BottomNavigationActivity main) {
        Intent update = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        return Collections.frequency(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update), main.updateReceiver);
    }
}

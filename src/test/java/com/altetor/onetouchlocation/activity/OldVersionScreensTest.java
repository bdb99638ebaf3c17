/*
 * Checks the screens of the TabHost-based version: the tab host's four tab specs, the position
 * screen showing a location fix, contact dialogs, the More screen's tier line and the Explore
 * settings screen. Each screen is built directly with Robolectric and read through the text helper
 * or the shadows. State is set up before each screen is made, through permissions, the shadow
 * LocationManager, saved contacts or the settings store.
 */
package com.altetor.onetouchlocation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model.ServiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Arrays;

/** The screens of the older (TabHost-era) version open when started and show their content. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionScreensTest {

    /**
     * Robolectric's application, used for permissions, strings and the location service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabHostHoldsItsFourTabs() {
        // Robolectric's TabHost keeps the tabs as specs and cannot embed their activities (nor add
        // indicator views for onResume to mark), so the screen is only created; as the services'
        // notifications do, the "tab" extra picks the shown tab.
        TabHost tabHost = Robolectric.buildActivity(TabHostActivity.class, new Intent().putExtra("tab", 2)).create().get().getTabHost();
        // Labels and screens are parallel arrays indexed by tab: tab i has tag String.valueOf(i),
        // the label labels[i] and the content screens[i].
        int[] labels = {R.string.tab_share, R.string.tab_track, R.string.tab_explore, R.string.tab_more};
        Class<?>[] screens = {OTLMainActivity.class, IntervalSendingActivity.class, LocationAlertSettingsActivity.class, MoreActivity.class};
        for (int i = 0; i < 4; i++) {
            ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(i)));
            assertEquals(app.getString(labels[i]), ((TextView) tab.getIndicatorAsView().findViewById(R.id.txtTabView)).getText().toString());
            assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
        }
        // No tag "4" exists, so the host has exactly four tabs.
        assertNull(shadowOf(tabHost).getSpecByTag("4"));
        // The "tab" extra of 2 made the third tab current.
        assertEquals(2, tabHost.getCurrentTab());
    }

    @Test
    public void positionScreenShowsTheFix() {
        // Without both location permissions the screen would get no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        OTLMainActivity screen = Robolectric.buildActivity(OTLMainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(16.25);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager passes the fix to the screen's listeners; running the looper
        // then applies the UI update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // Latitude is shown as a hemisphere letter and degrees, so 48.5 becomes "N 48.5°" and
        // 16.25 becomes "E 16.25°".
        assertEquals("N 48.5°", text(screen, R.id.label_latval));
        assertEquals("E 16.25°", text(screen, R.id.label_lngval));
        // No tracking service is registered, so the state reads as off.
        assertEquals(app.getString(R.string.tracking_off), text(screen, R.id.lab_tracking_state));
    }

    /** Each contact button's dialog is titled with its own contact (slip: the first one tapped, kept for reuse). */
    @Test
    public void contactDialogNamesTheTappedContact() {
        // Contacts are saved before the screen is made so it builds one button per contact, in
        // saved order.
        OTLManager.getInstance().saveContacts(new ArrayList<>(Arrays.asList(
                new ServiceItem("Ann", "+43 1", null), new ServiceItem("Bob", "+43 2", null))), app);
        OTLMainActivity screen = Robolectric.buildActivity(OTLMainActivity.class).setup().get();
        ViewGroup contacts = screen.findViewById(R.id.layout_contacts);
        String[] names = {"Ann", "Bob"};
        for (int i = 0; i < names.length; i++) {
            contacts.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            // Each click must open a dialog titled with that contact's name, not the name of one
            // tapped earlier.
            assertEquals(names[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Dismissed so that the next click's dialog is a new one that becomes the latest.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void moreScreenShowsTheFreeTier() {
        MoreActivity screen = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // A free user sees the tier line with the arrows between Free, Pro and Ultimate.
        assertEquals("Free \u2794 Pro \u2794 Ultimate", text(screen, R.id.tvVersionInfo));
        assertEquals(app.getString(R.string.upgrade_to_pro), text(screen, R.id.buttonMoreUpgradeToPro));
    }

    @Test
    public void exploreSettingsScreenShowsTermsAndStatus() {
        // The term is stored before the screen is created, so its search field is filled from the
        // store on creation.
        OTLManager.getInstance().getSettingsStore().storeString("alert_term_01", "pizza");
        LocationAlertSettingsActivity screen = Robolectric.buildActivity(LocationAlertSettingsActivity.class).setup().get();
        assertEquals("pizza", text(screen, R.id.EditTextSearchTerm1));
        assertEquals(app.getString(R.string.services_status_stopped), text(screen, R.id.textViewStatus));
        // Before any search, the last-update line shows the not-searching-yet text.
        assertEquals(app.getString(R.string.service_explore_agid_0_not_searching_yet), text(screen, R.id.textViewLastUpdate));
    }

    /**
     * Reads the text of a TextView found by id; the id must name a TextView or the cast fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

/*
 * Exercises the Explore tab's history lists and its two map screens under Robolectric, seeding
 * places through PlaceDao and cases through CaseDao before the page opens. The venue and met
 * builders date each entry some hours back and flag it new only at zero hours, and the show
 * overloads wrap one entry in the intent its map screen reads. The place test and the case test
 * share history and reset: history goes from the page's button into the list, then from the list
 * into a map and through a long-press dismissal, and reset empties the store through its button.
 * The remaining tests start a map screen directly to check a second intent, the banner count
 * across resumes, and where each button of the place screen leads.
 */
package com.altetor.onetouchlocation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.database.CaseDao;
import com.altetor.onetouchlocation.database.PlaceDao;
import com.altetor.onetouchlocation.fragment.ExploreFragment;
import com.altetor.onetouchlocation.fragment.ExplorePage;
import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The history lists and the map screens of the Explore tab. */
@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {

    /**
     * Robolectric's application for the current test, used to build intents, open the DAOs and
     * read started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a place whose extId and name are both the given name, at a fixed street, longitude
     * and 100 m distance; only lat and age vary, so two places are told apart by name and
     * latitude.
     */
    private static Venue venue(String name, double lat, int hoursAgo) {
        Venue venue = new Venue();
        venue.setExtId(name);
        venue.setName(name);
        venue.setStreet("Main St 1");
        venue.setLat(lat);
        venue.setLng(13.405);
        venue.setDistance(100);
        // The L suffix makes the product a long, so a large hoursAgo cannot overflow int; hoursAgo
        // 2 gives 7,200,000 ms before now.
        venue.setDate(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        // Only an entry made "now" counts as new, which the history list shows in bold.
        venue.setNew(hoursAgo == 0);
        return venue;
    }

    /**
     * Builds a case with a one-entry key/value map, so the only differences between two cases are
     * severity, latitude and age.
     */
    private static Case met(int severity, double lat, int hoursAgo) throws Exception {
        Case met = new Case(1);
        met.setKvMap(new JSONObject("{\"symptom1\":\"1\"}"));
        met.setSeverity(severity);
        met.setLat(lat);
        met.setLng(13.405);
        met.setFoundDate(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        met.setNew(hoursAgo == 0);
        return met;
    }

    /**
     * Wraps a place in the explicit intent that LocationAlertMapActivity is started with.
     */
    private Intent show(Venue venue) {
        Intent intent = new Intent(app, LocationAlertMapActivity.class);
        Venue.putExtras(intent, venue);
        return intent;
    }

    /**
     * Wraps a case in the explicit intent that CaseMetMapActivity is started with.
     */
    private Intent show(Case met) {
        Intent intent = new Intent(app, CaseMetMapActivity.class);
        Case.toIntent(intent, met);
        return intent;
    }

    /** Opens the history from the page's button: the new entry first, in bold; a tap opens its map, a long press dismisses it. */
    private void history(ExploreFragment page, Class<? extends ListActivity> screen, int titleId, Class<?> mapScreen) {
        // The button starts the list screen rather than showing it in place, so the test catches
        // the started intent and builds that activity from it.
        ExplorePage.view(page, R.id.buttonShowHistory).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(screen, open).setup().get().getListView();
        // Both seeded entries must be listed, so the store must hold exactly two when this is
        // called.
        assertEquals(2, list.getAdapter().getCount());
        // The entry at position 0 is the one made with hoursAgo 0; its title alone is bold, which
        // also shows the newest entry comes first.
        assertEquals(Typeface.BOLD, ((TextView) list.getAdapter().getView(0, null, list).findViewById(titleId)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) list.getAdapter().getView(1, null, list).findViewById(titleId)).getTypeface().getStyle());

        // Tapping the first row must start the matching map screen with from_history set, so the
        // map knows it was opened from the list.
        list.performItemClick(null, 0, 0);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(mapScreen.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("from_history", false));
        // A long press on the older row at position 1 asks for confirmation; after
        // ExplorePage.confirm() the list drops from 2 rows to 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ExplorePage.confirm();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Reset notifications: enabled while something is stored, clears the store after the confirmation. */
    private void reset(ExploreFragment page, String toast) {
        // The reset button is only enabled while something is stored, and it turns disabled once
        // the confirmed reset has emptied the store.
        View reset = ExplorePage.view(page, R.id.buttonResetNotifications);
        assertTrue(reset.isEnabled());
        reset.performClick();
        ExplorePage.confirm();
        assertFalse(reset.isEnabled());
        // The toast reports how many rows were removed, such as "2 places removed." after two
        // inserts.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeHistoryListsOpensDismissesAndResets() {
        // Places are written and the DAO closed before the page opens, so the page reads them from
        // storage.
        PlaceDao places = new PlaceDao(app);
        places.open();
        places.insert(venue("Cafe 0", 52.521, 0));
        places.insert(venue("Cafe 1", 52.522, 2));
        places.close();
        // A service log entry supplies the page's last-update line, which must end with ": Found
        // Cafe 0".
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(0, 1000, "Found Cafe 0"));

        // Page 0 of the Explore pager holds places; page 1, used below, holds cases.
        ExploreFragment page = ExplorePage.open(0);
        assertTrue(((TextView) ExplorePage.view(page, R.id.textViewLastUpdate)).getText().toString().endsWith(": Found Cafe 0"));
        history(page, LocationAlertHistoryListActivity.class, R.id.label_line1, LocationAlertMapActivity.class);
        reset(page, "2 places removed.");
    }

    @Test
    public void caseHistoryListsOpensDismissesAndResets() throws Exception {
        CaseDao cases = new CaseDao(app);
        cases.open();
        cases.insert(met(1, 52.521, 0));
        cases.insert(met(2, 52.522, 2));
        cases.close();

        ExploreFragment page = ExplorePage.open(1);
        history(page, CaseMetHistoryListActivity.class, R.id.txtHeader, CaseMetMapActivity.class);
        reset(page, "2 cases removed.");
    }

    /** A notification tapped while the screen is open shows the new place / case on the map too. */
    @Test
    public void mapScreensFollowANewNotification() throws Exception {
        // Place A at latitude 52.521 is shown first; newIntent then delivers place B as a
        // notification tap would.
        ActivityController<LocationAlertMapActivity> places = Robolectric.buildActivity(LocationAlertMapActivity.class, show(venue("A", 52.521, 0))).setup();
        GoogleMap map = ExplorePage.map(places.get());
        places.newIntent(show(venue("B", 52.53, 0)));
        assertEquals("B in 100m", ((TextView) places.get().findViewById(R.id.textViewName)).getText().toString());
        // The place map replaces its marker rather than adding one, so only B's marker at 52.53
        // remains and the camera moves onto it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(52.53, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(52.53, map.getCameraPosition().target.latitude, 1e-9);

        // The case map, unlike the place map, keeps the first case's marker and adds the new one,
        // giving 2 markers with the newer one at index 1.
        ActivityController<CaseMetMapActivity> cases = Robolectric.buildActivity(CaseMetMapActivity.class, show(met(3, 52.521, 0))).setup();
        map = ExplorePage.map(cases.get());
        cases.newIntent(show(met(3, 52.53, 0)));
        assertEquals(2, map.getMarkers().size());
        assertEquals(52.53, map.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void bannersDoNotPileUpOnResume() {
        ActivityController<LocationAlertMapActivity> screen = Robolectric.buildActivity(LocationAlertMapActivity.class, show(venue("A", 52.521, 0))).setup();
        // Two pause/resume rounds must still leave a single banner view in the container.
        screen.pause().resume().pause().resume();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.containerAdview)).getChildCount());
    }

    /**
     * Returns the class name for an explicit intent, or the data URI for an implicit one such as
     * geo: or https:, so both kinds compare as plain strings.
     */
    private static String clickOpens(FragmentActivity screen, int button) {
        screen.findViewById(button).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        return opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getDataString();
    }

    @Test
    public void placeScreenButtonsOpenMapsSearchesShareHistoryAndDismiss() {
        // The extId extra put after Venue.putExtras is the value the Foursquare link uses, since
        // the expected URL ends in c1; postal code and city feed the address query.
        Intent intent = show(venue("Cafe Blue", 52.521, 0)).putExtra("extId", "c1").putExtra("postalCode", "10115").putExtra("city", "Berlin");
        FragmentActivity screen = Robolectric.buildActivity(LocationAlertMapActivity.class, intent).setup().get();
        // The query "Cafe Blue, Main St 1, 10115 Berlin" is URL-encoded, so spaces become + and
        // commas %2C, and the geo URI prefix carries the venue's lat,lng.
        assertEquals("geo:52.521,13.405?q=Cafe+Blue%2C+Main+St+1%2C+10115+Berlin", clickOpens(screen, R.id.buttonOpenInMaps));
        assertEquals("https://www.google.com/search?ie=UTF-8&q=Cafe+Blue%2C+Main+St+1%2C+10115+Berlin", clickOpens(screen, R.id.buttonGoogle));
        assertEquals("https://foursquare.com/v/c1", clickOpens(screen, R.id.buttonFoursquare));
        assertEquals(LocationAlertHistoryListActivity.class.getName(), clickOpens(screen, R.id.buttonHistory));
        // the host grants INTERNET at install and creates the manifest's providers (Facebook's initialises its SDK)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Acquiring a client makes the provider be created, which sets up the Facebook SDK before
        // its share screen is started; close releases the client.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".FacebookInitProvider").close();
        assertEquals("com.facebook.FacebookActivity", clickOpens(screen, R.id.buttonShareFacebook));
        screen.findViewById(R.id.buttonDismiss).performClick();
        ExplorePage.confirm();
        // Dismissing, once confirmed, finishes the screen with result code 5 for its caller.
        assertEquals(5, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

package com.altetor.onetouchlocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;

import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.api.ServerApi;
import com.altetor.onetouchlocation.model.Case;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OTLManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logEventWithoutValueReachesAnalytics() {
        // The analytics stand-in keeps nothing; an event lost on the way shows as the stack trace
        // logEvent prints when it fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes on each write, so nothing printed is lost before the check; the
        // finally block restores stderr for the tests that follow.
        System.setErr(new PrintStream(printed, true));
        try {
            // A null value is the case under test; the next call, with a value, runs the same path
            // for comparison.
            OTLManager.getInstance().logEvent("track", "tracking_external_server", "Free", null);
            OTLManager.getInstance().logEvent("track", "tracking_start", "AGID-0", 1800L);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }

    @Test
    public void nearestContentUrlCarriesFindersOnlyWhenStored() {
        OTLManager manager = OTLManager.getInstance();
        String url = manager.getNearestContentUrl(1);
        assertFalse(url, url.contains("null"));
        // The radius is followed directly by o=, so no f= parameter is added while no finder is
        // stored.
        assertTrue(url, url.contains("&r=" + manager.getExploreRadius(1) + "&o="));

        manager.setPrefString("expl_finder_params", "finder_symptom1");
        url = manager.getNearestContentUrl(1);
        // The f= value is a URL-encoded JSON array with the key symptom1, the stored name without
        // its finder_ prefix, and the value 1.
        assertTrue(url, url.contains("&f=%5B%7B%22key%22%3A%22symptom1%22%2C%22value%22%3A1%7D%5D&o="));
    }

    @Test
    public void nearestCaseMissingItsSeverityIsNoCase() throws Exception {
        File cases = folder.newFile("cases.json");
        // The case has page, kvMap and coordinates but no severity field.
        Files.write(cases.toPath(), "{\"cases\":[{\"page\":1,\"kvMap\":{\"symptom1\":\"1\"},\"lat\":52.521,\"lng\":13.405}]}".getBytes("UTF-8"));
        StandInServer.start().nearestCase.dataFile = cases;
        Location fix = new Location("gps");
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        // The saved fix lies 0.001 degrees of latitude, about 111 m, from the case.
        OTLManager.getInstance().saveLocation(fix);

        // Starting with a non-null case makes assertNull prove the listener replaced it; arrays
        // let the anonymous class write the results.
        Case[] found = {new Case(1)};
        boolean[] answered = {false};
        new ServerApi().fetchNearestCase(1, new ResultListener<Case>() {
            @Override
            public void onResult(ApiMessage msg, Case nearest) {
                found[0] = nearest;
                answered[0] = true;
            }

            @Override
            public void onError(Exception e) {
                // An error also ends the wait, but leaves the case non-null, so the assertion
                // fails.
                answered[0] = true;
            }
        });
        Await.until(() -> answered[0]);
        assertNull(found[0]);
    }

    @Test
    public void aMapNoAppOpensShowsTheErrorOnTheScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device without a map app.
        shadowOf(OTLManager.getInstance()).checkActivities(true);
        OTLManager.getInstance().openMap(52.52, 13.405, null, screen);
        // a dialog's window needs the screen's token: on a device one without it fails to show
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
    }
}

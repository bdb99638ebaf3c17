package com.altetor.onetouchlocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class OTLManagerTest {

    @Test
    public void logEventWithoutValueReachesAnalytics() {
        // The analytics stand-in keeps nothing; an event lost on the way shows as the stack trace
        // logEvent prints when it fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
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
        assertTrue(url, url.contains("&r=" + manager.getExploreRadius(1) + "&o="));

        manager.setPrefString("expl_finder_params", "finder_symptom1");
        url = manager.getNearestContentUrl(1);
        assertTrue(url, url.contains("&f=%5B%7B%22key%22%3A%22symptom1%22%2C%22value%22%3A1%7D%5D&o="));
    }
}

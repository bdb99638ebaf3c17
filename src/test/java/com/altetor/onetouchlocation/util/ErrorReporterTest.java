package com.altetor.onetouchlocation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.activity.BottomNavigationActivity;
import com.altetor.onetouchlocation.activity.SplashActivity;
import com.altetor.onetouchlocation.util.ErrorReporter.ServiceLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The per-service log the services write and the Tracking and Explore tabs show. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private static void add(ErrorReporter log, int agid, int serviceId, String message, boolean isError) {
        log.addEntry(new ServiceLogEntry(agid, serviceId, message, isError));
    }

    @Test
    public void trackingTabShowsTheLatestEntryOfItsServiceAndTheExternalLog() {
        // the first tracking page is access group 0, service 10; -1 is the external server's log
        ErrorReporter log = ErrorReporter.getInstance();
        add(log, 0, 10, "tracking started", false);
        add(log, 0, 10, "location sent", false);
        add(log, 1, 11, "other group", true);
        add(log, 0, 1000, "explore of group 0", false);
        add(log, -1, 10, "Error. Response Code: 500", true);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Activity main = Robolectric.buildActivity(BottomNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.navigation_button_tracking).performClick();
        ShadowLooper.idleMainLooper();

        TextView last = main.findViewById(R.id.textViewLastUpdate);
        assertTrue(last.getText().toString(), last.getText().toString().endsWith(": location sent"));
        assertEquals(main.getResources().getColor(R.color.text_link), last.getCurrentTextColor());
        TextView external = main.findViewById(R.id.txtExternalSeverLog);
        assertTrue(external.getText().toString(), external.getText().toString().endsWith(": Error. Response Code: 500"));
        assertEquals(main.getResources().getColor(R.color.text_red), external.getCurrentTextColor());
    }

    @Test
    public void latestEntryPerServiceAndGroupAndTheErrorOnlyFilter() {
        // a log of its own, so that entries other tests' threads add to the app's log don't interfere
        ErrorReporter log = new ErrorReporter();
        assertNull(log.getLastLogEntry(7, 17, false));

        add(log, 7, 17, "save failed", true);
        add(log, 7, 17, "saved", false);
        add(log, 8, 17, "other group", true);
        add(log, 7, 18, "other service", false);

        assertEquals("saved", log.getLastLogEntry(7, 17, false).message);
        // the error filter skips the later success and finds the failure SaveResultRunnable shows
        ServiceLogEntry error = log.getLastLogEntry(7, 17, true);
        assertEquals("save failed", error.message);
        assertTrue(error.isError);
        assertNull(log.getLastLogEntry(7, 18, true));
        // without a service: the latest entry of any, or the latest error of any
        assertEquals("other service", log.getLastLogEntry(false).message);
        assertEquals("other group", log.getLastLogEntry(true).message);
    }
}

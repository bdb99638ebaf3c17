package com.altetor.onetouchlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import stubserver.StandInServer;
import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ForbiddenResetTest {


    @Test
    public void aForbiddenAnswerResetsTheUserSettingsAndCreatesTheUserAgain() throws Exception {
        TrackingServer server = StandInServer.start().tracking;
        OTLManager manager = OTLManager.getInstance();
        manager.initUserSettings();
        String oldPassword = manager.getAccessGroupSettings(0).getPassword();
        TrackingServer.User user = new TrackingServer.User();
        user.passwords.put(0, "changed on the server");
        server.users.put(manager.getMobileUserId(), user);
        // An epoch date puts the last reset far enough back that this one is not skipped.
        manager.lastResetTime = new Date(0); // the last reset is long past (one within 5 s is skipped)

        // the next call (the running-services update of a started service) is answered 403
        manager.registerRunningService(10);
        // The toast comes from a worker thread, so Await runs the main looper while it polls.
        Await.until(() -> manager.getString(R.string.usersettings_have_been_reset_to_factory_defaults).equals(ShadowToast.getTextOfLatestToast()));
        String newPassword = manager.getAccessGroupSettings(0).getPassword();
        assertNotEquals(oldPassword, newPassword);
        TrackingServer.User created = server.users.get(manager.getMobileUserId());
        // The server entry is looked up afresh, since creating the user again replaces the one put
        // in above.
        assertEquals(newPassword, created.passwords.get(0));
        // the running services are sent again, now accepted
        Await.until(() -> created.activeServices != null && created.activeServices.toString().contains("\"T\""));
    }
}

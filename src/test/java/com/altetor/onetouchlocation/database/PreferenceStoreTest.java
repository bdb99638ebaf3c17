package com.altetor.onetouchlocation.database;

import static org.junit.Assert.assertEquals;

import com.altetor.onetouchlocation.OTLManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void missingKeysGiveTheDefaultsAndRemovalRestoresThem() {
        PreferenceStore store = OTLManager.getInstance().getSettingsStore();
        // callers call length()/trim() on what getString returns, so a missing key is "", not null
        assertEquals("", store.getString("cached_waypoints_agid1"));
        assertEquals(1800, store.getInt("service_tracking_agid1_interval_sec", 1800));

        // the store writes the app's default preferences, where OTLManager reads them too
        store.storeString("cached_waypoints_agid1", "[{\"lat\":1}]");
        assertEquals("[{\"lat\":1}]", OTLManager.getInstance().getPrefString("cached_waypoints_agid1"));

        store.remove("cached_waypoints_agid1");
        assertEquals("", store.getString("cached_waypoints_agid1"));
    }
}

package com.altetor.onetouchlocation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altetor.onetouchlocation.OTLManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void missingKeysGiveTheDefaultsAndRemovalRestoresThem() {
        PreferenceStore store = OTLManager.getInstance().getSettingsStore();
        // callers call length()/trim() on what getString2 returns, so a missing key is "", not null
        assertEquals("", store.getString2("cached_waypoints_agid1"));
        assertEquals(1800, store.getInt2("service_tracking_agid1_interval_sec", 1800));
        assertEquals(0L, store.getLong2("keyPrefA24hPT", 0));
        assertTrue(store.getBoolean2("service_explore_agid0_vibrate", true));

        store.storeString("cached_waypoints_agid1", "[{\"lat\":1}]");
        store.storeInt("service_tracking_agid1_interval_sec", 600);
        store.storeLong("keyPrefA24hPT", 42L);
        store.storeBoolean("service_explore_agid0_vibrate", false);
        assertEquals("[{\"lat\":1}]", store.getString2("cached_waypoints_agid1"));
        assertEquals(600, store.getInt2("service_tracking_agid1_interval_sec", 1800));
        assertEquals(42L, store.getLong2("keyPrefA24hPT", 0));
        assertFalse(store.getBoolean2("service_explore_agid0_vibrate", true));
        // the store writes the app's default preferences, where OTLManager reads them too
        assertEquals("[{\"lat\":1}]", OTLManager.getInstance().getPrefString("cached_waypoints_agid1"));

        store.remove2("cached_waypoints_agid1");
        store.remove2("service_tracking_agid1_interval_sec");
        assertEquals("", store.getString2("cached_waypoints_agid1"));
        assertEquals(1800, store.getInt2("service_tracking_agid1_interval_sec", 1800));
    }
}

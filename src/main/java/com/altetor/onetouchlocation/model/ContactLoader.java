package com.altetor.onetouchlocation.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ContactLoader {

    private static final String PREFS_NAME = "OTL_DEVICE";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A stable id of this install: made once and kept in its own preferences file, so resetting
     * the app's settings keeps the user id the server knows.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}

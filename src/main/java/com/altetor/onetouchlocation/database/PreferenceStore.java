/*
 * Wraps the app's default SharedPreferences with typed get and store calls for int, String, long
 * and boolean values. Each store call writes at once with commit(), and each call except remove
 * logs the key and value when logging is on.
 */
package com.altetor.onetouchlocation.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altetor.onetouchlocation.util.LogUtils;

public class PreferenceStore {
    private Context context;
    private static final String tag = PreferenceStore.class.getSimpleName();

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Looked up again on every call instead of being cached in a field.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void storeInt(String key, int value) {
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "storeInt " + key + "=" + value);
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt(key, value);
        // commit() writes synchronously before returning; its boolean result is not checked.
        editor.commit();
    }

    public int getInt(String key, int defaultValue) {

        int returnVal = prefs().getInt(key, defaultValue);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "getInt " + key + "=" + returnVal);
        return returnVal;
    }

    public void storeString(String key, String value) {
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "storeString " + key + "=" + value);
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {

        // Falls back to a fixed default instead of taking one from the caller, unlike the other
        // getters.
        String returnVal = prefs().getString(key, "");
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "getString " + key + "=" + returnVal);
        return returnVal;
    }

    public void storeLong(String key, long value) {
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "storeLong " + key + "=" + value);
        SharedPreferences.Editor editor = prefs().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {

        long returnVal = prefs().getLong(key, defaultValue);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "getLong " + key + "=" + returnVal);
        return returnVal;
    }

    public void storeBoolean(String key, boolean value) {
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "storeBoolean " + key + "=" + value);
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {

        boolean returnVal = prefs().getBoolean(key, defaultValue);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "getBoolean " + key + "=" + returnVal);
        return returnVal;
    }

    public void remove(String key) {
        // Commits at once, like the store methods, and does nothing if the key is absent.
        prefs().edit().remove(key).commit();
    }
}

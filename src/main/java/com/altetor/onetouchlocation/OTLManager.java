/*
 * Serves as the application object and a shared helper hub. onCreate stores the singleton that the
 * rest of the code reaches through getInstance, then sets up analytics and the preference store.
 * Most state lives in preferences: per-group user settings as JSON objects, the access-group
 * array, the saved location, contact slots and a "|"-separated list of running service ids.
 * Registering or unregistering a service rewrites that list, tells the server on a new thread and
 * broadcasts UI updates. Saving user settings runs initUserSettings, then SaveRunnable on a
 * background thread, whose result returns on the main thread through SaveResultRunnable and, for
 * resets, ResetCallback.
 */
package com.altetor.onetouchlocation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.activity.SubscribeActivity;
import com.altetor.onetouchlocation.activity.UpgradeToProActivity;
import com.altetor.onetouchlocation.api.ApiMessage;
import com.altetor.onetouchlocation.api.ResultListener;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.model.ContactLoader;
import com.altetor.onetouchlocation.model.ServiceItem;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.database.PreferenceStore;
import com.altetor.onetouchlocation.fragment.TrackingFragment;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.service.ExploreService;
import com.altetor.onetouchlocation.util.AppVersion;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTLManager extends Application {
    /**
     * Set in onCreate and static, so the static broadcast helpers and callers without a context
     * can reach the running application.
     */
    private static OTLManager instance;
    static final String TAG = OTLManager.class.getSimpleName();
    private PreferenceStore settings;
    private FirebaseAnalytics analytics;

    /**
     * Kept in memory only, so it is false again after every process start until setEnabled is
     * called.
     */
    private boolean enabled = false;

    /**
     * last time the user settings reset finished
     */
    Date lastResetTime = new Date();

    /**
     * count how often we had to reset userSettings
     */
    private int resetCount = 0;

    /**
     * current activity, used e.g. to show a progress dialog
     */
    private Activity currentActivity = null;
    /**
     * Only stored by setCurrentFragment and returned by getCurrentFragment; nothing else in this
     * class reads it.
     */
    private Fragment currentFragment = null;

    /**
     * Returns null until onCreate has run, and nearly every method here goes through it, so none
     * of them may be called earlier.
     */
    public static OTLManager getInstance() {
        return instance;
    }



    /**
     * Null until onCreate has created the store, which happens after instance is set.
     */
    public PreferenceStore getSettingsStore() {
        return this.settings;
    }


    /**
     * Joins the multi-line summary, a blank line and the map URL. withAppLink is also passed to
     * formatLocationSummary as its degree-symbol flag. The download link is appended only when
     * withAppLink is true and the local subscription flag is false.
     */
    public String buildShareText(LocationInfo locationInfo, Context context, boolean withAppLink) {
        StringBuffer sb = new StringBuffer();
        sb.append(formatLocationSummary(locationInfo, context, withAppLink));
        sb.append("\n\n");
        sb.append(buildMapUrl(locationInfo, context));
        if (withAppLink && !isSubscribed2()) {
            sb.append("\n\n\n");
            sb.append(context.getResources().getString(R.string.download_link));
        }
        return sb.toString();
    }


    /**
     * Builds a one-line summary (simple) or a share message with header and footer.
     */
    public String buildShareSummary(LocationInfo locationInfo, Context context, boolean simple) {
        // A null location info gives null rather than an empty text.
        if (locationInfo == null) return null;

        if (simple) {
            StringBuilder sb = new StringBuilder();
            // The simple form puts the address, not the name, in front of the coordinates,
            // separated by a bullet character.
            if (locationInfo.hasName()) {
                sb.append(locationInfo.getAddress());
                sb.append(" \u2022 ");
            }
            sb.append(formatLatitude(locationInfo.getLocation(), context, true)).append(" ");
            sb.append(formatLongitude(locationInfo.getLocation(), context, true)).append(" \u2022 ");
            sb.append(context.getResources().getString(R.string.accuracy)).append(": ").append(formatDistance(context, locationInfo.getLocation().getAccuracy()));
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            // header
            sb.append(context.getResources().getString(R.string.facebook_share_message_header));
            sb.append("\n");
            if (locationInfo.hasName()) {
                sb.append(locationInfo.getName());
                sb.append("\n");
            }
            sb.append(formatLatitude(locationInfo.getLocation(), context, true)).append(", ");
            sb.append(formatLongitude(locationInfo.getLocation(), context, true)).append("\n");
            sb.append(context.getResources().getString(R.string.accuracy)).append(": ").append(formatDistance(context, locationInfo.getLocation().getAccuracy()));

            // footer
            sb.append("\n\n").append(context.getResources().getString(R.string.facebook_share_message_footer));
            return sb.toString();
        }

    }


    /**
     * Builds the tracking page link from the hashed user id, the group's stored password and the
     * group id as query parameters.
     */
    public String getTrackingUrl(Integer accessGroupId) {
        AccessGroupSettings accessGroupSettings = getAccessGroupSettings(accessGroupId);
        if (accessGroupSettings != null) {
            return "https://service.example/showtrack?u=" + getMobileUserId() + "&pw=" + accessGroupSettings.getPassword() + "&a=" + accessGroupId;
        } else {
            LogUtils.logErrorMessage(TAG, "getTrackingUrl did not find userSettings for accessGroupId=" + accessGroupId);
            return null;
        }
    }

    /**
     * Same parameters as getTrackingUrl, pointed at the cockpit page.
     */
    public String getCockpitUrl(Integer accessGroupId) {
        AccessGroupSettings accessGroupSettings = getAccessGroupSettings(accessGroupId);
        if (accessGroupSettings != null) {
            return "https://service.example/cockpit?u=" + getMobileUserId() + "&pw=" + accessGroupSettings.getPassword() + "&a=" + accessGroupId;
        } else {
            LogUtils.logErrorMessage(TAG, "getTrackingUrlLastPosition did not find userSettings for accessGroupId=" + accessGroupId);
            return null;
        }
    }


    /**
     * Builds the nearest-content query from the user id, the group, the saved position, the
     * explore radius, optional finder parameters and option parameters, in that order.
     */
    public String getNearestContentUrl(Integer accessGroupId) {
        AccessGroupSettings accessGroupSettings = getAccessGroupSettings(accessGroupId);
        if (accessGroupSettings != null) {
            String url = "https://service.example/content/nearest?u=" + getMobileUserId();
            url += "&a=" + accessGroupId;
            Location lastPos = getSavedLocation();
            // The position parameters are added only when getSavedLocation finds both saved
            // coordinates nonzero; otherwise the URL carries no lat or lng.
            if (lastPos != null) {
                url += "&lat=" + lastPos.getLatitude();
                url += "&lng=" + lastPos.getLongitude();
            }
            // getExploreRadius may copy the server radius of group 1 into local settings, so
            // building this URL can write a preference.
            url += "&r=" + getExploreRadius(accessGroupId);

            // null when no finders are stored: then the URL gets no f= parameter
            String finderParam = NetUtils.getFinderParamsUrlParam(true);
            if (finderParam != null) {
                url += finderParam;
            }

            url = NetUtils.appendOptionParam(url);
            LogUtils.logDebug(TAG, "getNearestContentUrl accessGroupId=" + accessGroupId + " url=" + url);
            return url;
        } else {
            LogUtils.logErrorMessage(TAG, "getNearestContentUrl did not find userSettings for accessGroupId=" + accessGroupId);
            return null;
        }
    }


    /**
     * Reads the default shared preferences and gives null when the key is absent.
     */
    public String getPrefString(String key) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return appSharedPrefs.getString(key, null);
    }

    /**
     * commit writes synchronously, so the value is stored when this returns. A null val removes
     * the key, since SharedPreferences treats putString with null as remove.
     */
    public void setPrefString(String key, String val) {
        if (key == null) {
            LogUtils.logWarning(TAG, "Will not setPrefString key=" + key + " val=" + val);
        } else {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString(key, val);
            prefsEditor.commit();
            LogUtils.logDebug(TAG, "setPrefJsonObject saved key=" + key + " val=" + val);
        }
    }


    /**
     * A null key is only logged. Otherwise the key is removed and committed synchronously.
     */
    public void removePref(String key) {
        if (key == null) {
            LogUtils.logWarning(TAG, "Will not setPrefToNull key=" + key);
        } else {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.remove(key);
            prefsEditor.commit();
            LogUtils.logDebug(TAG, "setPrefToNull remoed key: " + key);
        }
    }

    /**
     * The array is stored as its JSON text, which getPrefJsonArray parses back.
     */
    public void setPrefJsonArray(String key, JSONArray jsonArray) {
        if (key == null || jsonArray == null) {
            LogUtils.logWarning(TAG, "Will not setPrefJsonArray key=" + key + " jsonArray=" + jsonArray);
        } else {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString(key, jsonArray.toString());
            prefsEditor.commit();
            LogUtils.logDebug(TAG, "setPrefJsonArray saved key=" + key + " val=" + jsonArray.toString());
        }
    }

    /**
     * The object is stored as its JSON text, which getPrefJsonObject parses back.
     */
    public void setPrefJsonObject(String key, JSONObject jsonObject) {
        if (key == null || jsonObject == null) {
            LogUtils.logWarning(TAG, "Will not setPrefJsonObject key=" + key + " jsonObject=" + jsonObject);
        } else {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString(key, jsonObject.toString());
            prefsEditor.commit();
            // the value may contain passwords, so only the key is logged
            LogUtils.logDebug(TAG, "setPrefJsonObject saved key=" + key);
        }
    }

    /**
     * Gives null both when the key is absent and when the stored text is not a JSON object. Only
     * the parse failure is logged as an error.
     */
    public JSONObject getPrefJsonObject(String key) {
        try {
            String jsonString = getPrefString(key);
            if (jsonString == null) {
                LogUtils.logDebug(TAG, "getPrefJsonObject pref for key=" + key + " is null");
                return null;
            }
            return new JSONObject(jsonString);
        } catch (JSONException ex) {
            LogUtils.logError(TAG, "Cannot read jsonPreference for key=" + key, ex);
            return null;
        }
    }

    /**
     * Same contract as getPrefJsonObject, for arrays: null when absent or unparsable.
     */
    public JSONArray getPrefJsonArray(String key) {
        try {
            String jsonArrayString = getPrefString(key);
            if (jsonArrayString == null) {
                LogUtils.logDebug(TAG, "getPrefJsonArray pref for key=" + key + " is null");
                return null;
            }
            return new JSONArray(jsonArrayString);
        } catch (JSONException ex) {
            LogUtils.logError(TAG, "Cannot read jsonPreference for key=" + key, ex);
            return null;
        }
    }


    /**
     * Holds one access group's user settings. getAccessGroupSettings builds it from stored JSON,
     * and updateUserSettingsForAccessGroup writes it back, leaving out null or empty fields.
     */
    public static class AccessGroupSettings {
        int accessGroupId = 0;
        String email, name, password, phone = null;
        /**
         * A changed password kept next to the current one. When it is present, initUserSettings
         * does not generate a password.
         */
        String passwordNew = null;

        /**
         * Parameter order is group id, email, name, password, new password, phone, and every
         * caller in this class passes them in that order.
         */
        AccessGroupSettings(int accessGroupId, String email, String name, String password, String newPassword, String phone) {
            this.accessGroupId = accessGroupId;
            this.email = email;
            this.name = name;
            this.password = password;
            this.passwordNew = newPassword;
            this.phone = phone;
        }

        public int getAccessGroupId() {
            return accessGroupId;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public String getPasswordNew() {
            return passwordNew;
        }

        public String getPhone() {
            return phone;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPasswordNew(String passwordNew) {
            this.passwordNew = passwordNew;
        }
    }


    /**
     * Removing access_groups makes the next initUserSettings take its first-time branch. Because
     * the settings of groups 0 and 1 are gone too, that branch generates fresh passwords for both.
     */
    public void clearUserSettingsLocally() {
        // clear user settings locally
        removePref("access_groups");
        removePref("userSettingsForAccessGroupId0");
        removePref("userSettingsForAccessGroupId1");
        LogUtils.logDebug(TAG, "resetUserSettingsLocallyToNull ... done");
    }


    /**
     * Any stored value other than "dms", including none, switches to "dms". So null becomes "dms",
     * and "dms" becomes "dec".
     */
    public String toggleDisplayDegrees() {
        // toggle between dms and dec
        String displayDegrees = getInstance().getPrefString("PREF_DISPLAY_DEGREES");
        if ("dms".equals(displayDegrees)) {
            getInstance().setPrefString("PREF_DISPLAY_DEGREES", "dec");
            return "dec";
        } else {
            getInstance().setPrefString("PREF_DISPLAY_DEGREES", "dms");
            return "dms";
        }
    }


    /**
     * Makes sure every known group has stored settings with a password. Returns true only when no
     * access-group array was stored and the first-time branch created groups 0 and 1. The loop
     * branch and any exception return false. updateServerUserSettings passes this result on as the
     * create-user flag of the upload.
     */
    public boolean initUserSettings() {
        try {
            JSONArray accessGroups = getPrefJsonArray("access_groups");
            // An empty stored array counts as missing and falls through to the first-time branch.
            if (accessGroups != null && accessGroups.length() > 0) {
                LogUtils.logDebug(TAG, "init user from AccessGroups");
                for (int i = 0; i < accessGroups.length(); i++) {
                    String email, name, password, phone, newPassword = null;
                    // An entry without an agid throws here, which skips the remaining entries and
                    // makes the method return false.
                    int agid = accessGroups.getJSONObject(i).getInt("agid");
                    JSONObject jsonUserSettings = getPrefJsonObject("userSettingsForAccessGroupId" + String.valueOf(agid));
                    if (jsonUserSettings != null) {
                        // fill name, email, phone, passwords from the stored user settings
                        name = jsonUserSettings.has("name") ? jsonUserSettings.getString("name") : null;
                        email = jsonUserSettings.has("email") ? jsonUserSettings.getString("email") : null;
                        phone = jsonUserSettings.has("phone") ? jsonUserSettings.getString("phone") : null;
                        // there can be a password and a new/changed password
                        password = jsonUserSettings.has("password") ? jsonUserSettings.getString("password") : null;
                        newPassword = jsonUserSettings.has("passwordNew") ? jsonUserSettings.getString("passwordNew") : null;
                    } else {
                        name = null;
                        email = null;
                        phone = null;
                        password = null;
                        newPassword = null;
                    }

                    // generate a password if none is set
                    boolean needsPassword = newPassword == null && (password == null || password.length() == 0);
                    if (needsPassword) {
                        // Group 1 gets a 12-character password and every other group 6.
                        password = generateRandomPassword(agid == 1 ? 12 : 6);
                    }
                    // Rewrites the settings even when nothing changed, which also drops fields
                    // that were stored as empty strings.
                    updateUserSettingsForAccessGroup(agid, email, name, password, newPassword, phone);
                }
            } else {
                // this is the first time init (empty preferences)
                LogUtils.logWarning(TAG, "initAccessGroups for first time");
                // The first-time branch still reads any stored settings for group 0, so a name or
                // email survives when only the access-group array was missing.
                JSONObject jsonUserSettings = getPrefJsonObject("userSettingsForAccessGroupId" + String.valueOf(0));

                String name, email, password, phone, newPassword = null;
                if (jsonUserSettings != null) {
                    name = jsonUserSettings.has("name") ? jsonUserSettings.getString("name") : null;
                    email = jsonUserSettings.has("email") ? jsonUserSettings.getString("email") : null;
                    phone = jsonUserSettings.has("phone") ? jsonUserSettings.getString("phone") : null;
                    // there can be a password and a new/changed password
                    password = jsonUserSettings.has("password") ? jsonUserSettings.getString("password") : null;
                    newPassword = jsonUserSettings.has("passwordNew") ? jsonUserSettings.getString("passwordNew") : null;
                } else {
                    name = null;
                    email = null;
                    phone = null;
                    password = null;
                    newPassword = null;
                }
                // generate a password if none is set
                boolean needsPassword = newPassword == null && (password == null || password.length() == 0);
                if (needsPassword) {
                    // Group 0 gets 6 characters here, the same length the loop branch uses.
                    password = generateRandomPassword(6);
                }
                updateUserSettingsForAccessGroup(0, email, name, password, newPassword, phone);

                jsonUserSettings = getPrefJsonObject("userSettingsForAccessGroupId" + String.valueOf(1));

                if (jsonUserSettings != null) {
                    name = jsonUserSettings.has("name") ? jsonUserSettings.getString("name") : null;
                    email = jsonUserSettings.has("email") ? jsonUserSettings.getString("email") : null;
                    phone = jsonUserSettings.has("phone") ? jsonUserSettings.getString("phone") : null;
                    // there can be a password and a new/changed password
                    password = jsonUserSettings.has("password") ? jsonUserSettings.getString("password") : null;
                    newPassword = jsonUserSettings.has("passwordNew") ? jsonUserSettings.getString("passwordNew") : null;
                } else {
                    name = null;
                    email = null;
                    phone = null;
                    password = null;
                    newPassword = null;
                }
                // generate a password if none is set
                needsPassword = newPassword == null && (password == null || password.length() == 0);
                if (needsPassword) {
                    // Group 1 gets 10 characters in this branch, while the loop branch gives it
                    // 12.
                    password = generateRandomPassword(10);
                }
                updateUserSettingsForAccessGroup(1, email, name, password, newPassword, phone);

                return true;
            }
        } catch (Exception ex) {
            // Settings already written for earlier groups stay written when a later step throws.
            LogUtils.logError(TAG, "Error in initUser " + ex.getMessage(), ex);
        }
        return false;
    }


    /**
     * initUserSettings runs first so that a password exists before the upload. When not silent, a
     * progress dialog is shown on the activity last passed to setCurrentActivity, and it is handed
     * on so SaveResultRunnable can dismiss it. The upload runs on a new thread, and resultListener
     * is called on the main thread.
     */
    public void updateServerUserSettings(boolean silent, final Integer accessGroupId, final Integer serviceId, final ResultListener<Boolean> resultListener) {
        boolean init = initUserSettings();

        // Silent saves get no dialog; SaveResultRunnable touches the dialog only when silent is
        // false.
        final ProgressDialog progressDialog = silent ? null : ProgressDialog.show(getCurrentActivity(), "", getString(R.string.saving_data_wait), true);

        new Thread(new SaveRunnable(this, init, accessGroupId, serviceId, silent, progressDialog, resultListener)).start();
    }


    // reset preferences to factory defaults
    public void resetPreferencesToDefaults() {
        // general
        settings.remove("PREF_EMAIL_SUBJECT");
        settings.remove("PREF_EMAIL_CC");
        settings.remove("PREF_EMAIL_BCC");
        settings.remove("PREF_DISPLAY_DEGREES");
        settings.remove("PREF_DISPLAY_MEASUREMENT");
        settings.remove("ignore_bad_waypoints");


        // SERVICE general
        settings.remove("service_start_after_reboot");
        // Only the group-0 tracking interval and explore radius get the defaults of 1800 s and 500
        // m below; the group-1 keys are left unchanged.
        settings.remove("service_name");
        settings.remove("service_email");
        settings.remove("service_password");

        // tracking
        settings.storeInt(OTLManager.PREF_TRACKING_INTERVAL_AGID0, 1800);
        // explore
        settings.storeInt(OTLManager.PREF_EXPLORE_RADIUS_AGID0, 500);

        // forget running services
        settings.remove(PREF_SERVICES_RUNNING);

        // remove userSettings
        settings.remove("userSettingsForAccessGroupId" + String.valueOf(0));
        // With both groups' settings and the access-group array removed, the next initUserSettings
        // takes its first-time branch and generates new passwords. Dropping the running-services
        // list only forgets the ids; it does not stop any service.
        settings.remove("userSettingsForAccessGroupId" + String.valueOf(1));

        // reset cached access_groups
        settings.remove("access_groups");

        // clear cached waypoints
        settings.remove("cached_waypoints_agid0");
        // Cached waypoints are cleared for both groups and for the external source.
        settings.remove("cached_waypoints_agid1");
        settings.remove("cached_waypoints_external");
    }

    /**
     * These getters read the default preferences of the given context and return null when unset,
     * leaving defaults to the formatting code.
     */
    public String getEmailSubject(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString("PREF_EMAIL_SUBJECT", null);
    }

    public String getEmailCc(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString("PREF_EMAIL_CC", null);
    }

    public String getEmailBcc(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString("PREF_EMAIL_BCC", null);
    }

    /**
     * formatDistance reads the same key with the default "metric", while this getter returns null
     * for an unset key.
     */
    public String getDisplayMeasurement(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString("PREF_DISPLAY_MEASUREMENT", null);
    }

    /**
     * Null, or any value other than "dms", makes formatLatitude and formatLongitude print decimal
     * degrees.
     */
    public String getDisplayDegrees(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString("PREF_DISPLAY_DEGREES", null);
    }


    // auth token: md5 over user id, client id, app version and secret
    public String getAuthToken() {
        // The hash includes the app version, so the token changes with every app version. The user
        // id comes from getMobileUserId.
        return NetUtils.md5(getMobileUserId() + "androidotl-android" + AppVersion.getAppVersion(this) + "YOUR_API_SECRET");
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * setPro writes this key through the settings store and removes it for false, so an absent key
     * reads as not Pro.
     */
    public boolean isPro() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isPro = appSharedPrefs.getBoolean("keyPrefIsPro", false);
        LogUtils.logDebug(TAG, "isProVersion() return: " + isPro);
        return isPro;
    }


    // get userId: hashed deviceId
    public String getMobileUserId() {
        // Hashes the device id on every call, so the id stays the same only as long as
        // ContactLoader returns the same device id.
        String deviceId = NetUtils.md5(ContactLoader.getDeviceId(this));
        LogUtils.logDebug(TAG, "getUserId: " + deviceId);
        return deviceId;
    }

    // account type: Ultimate, Pro or Free
    public String getAccountType() {
        // A subscription outranks Pro: subscribed gives "Ultimate", otherwise Pro gives "Pro",
        // otherwise "Free".
        String accountType = getInstance().isPro() ? "Pro" : "Free";
        return getInstance().isSubscribed2() ? "Ultimate" : accountType;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // google firebase analytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        analytics = FirebaseAnalytics.getInstance(this);
        // From here on getInstance returns this object. settings is created on the next line, so
        // getSettingsStore is still null until onCreate finishes.
        instance = this;
        settings = new PreferenceStore(this);
    }


    public void setEnabled(boolean shouldBeEnabled) {
        enabled = shouldBeEnabled;
    }


    // remove single contact
    public void removeContact(ServiceItem item, Context context) {
        // Loads, removes and saves the contacts. Removal relies on ServiceItem equality, and
        // saveContacts then moves the remaining entries down one slot and clears the freed last
        // slot.
        ArrayList<ServiceItem> contacts = OTLManager.getInstance().loadContacts(context);
        boolean removed = contacts.remove(item);
        LogUtils.logDebug(TAG, "Contact was removed: " + removed);
        OTLManager.getInstance().saveContacts(contacts, context);
    }

    /**
     * An item that lands beyond getMaxAccessGroups slots is not stored by saveContacts.
     */
    public void addContact(ServiceItem item, Context context) {
        ArrayList<ServiceItem> contacts = loadContacts(context);
        contacts.add(item);
        saveContacts(contacts, context);
    }

    /**
     * Reads slots 0 to getMaxAccessGroups()-1 from the separate OTL_PREFS file. A slot without a
     * name is skipped, and the stored id becomes the item's title.
     */
    public ArrayList<ServiceItem> loadContacts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OTL_PREFS, Context.MODE_PRIVATE);
        ArrayList<ServiceItem> contacts = new ArrayList<ServiceItem>();


        String name = null;
        for (int i = 0; i < getMaxAccessGroups(); i++) {
            name = prefs.getString("name_" + i, null);
            if (name != null) {
                String phone = prefs.getString("phone_" + i, null);
                String email = prefs.getString("email_" + i, null);
                String id = prefs.getString("id_" + i, null);
                ServiceItem contact = new ServiceItem(name, phone, email);
                contact.setTitle(id);
                contacts.add(contact);
            }

        }
        return contacts;
    }


    /**
     * Slot i gets the i-th item: key as name, label as email, value as phone and title as id.
     * Slots past the list are cleared, so a shorter list leaves no stale entries. Only slots below
     * the limit are touched, so with a limit of 2, a list of 3 keeps just its first two.
     */
    public void saveContacts(ArrayList<ServiceItem> contacts, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OTL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        ServiceItem contact = null;
        for (int i = 0; i < getMaxAccessGroups(); i++) {
            if (i < contacts.size()) {
                contact = contacts.get(i);
                edit.putString("name_" + i, contact.getKey());
                edit.putString("email_" + i, contact.getLabel());
                edit.putString("phone_" + i, contact.getValue());
                edit.putString("id_" + i, contact.getTitle());
            } else {
                // remove entries beyond the list
                edit.remove("name_" + i);
                edit.remove("email_" + i);
                edit.remove("phone_" + i);
                edit.remove("id_" + i);
            }
        }
        edit.commit();
    }

    /** maximum number of stored entries, depending on flavor and pro state */
    public int getMaxAccessGroups() {
        // That flavor allows 3 slots; otherwise Pro allows 5 and free 2. Losing Pro hides slots 2
        // to 4 from loadContacts without clearing them.
        if (FlavorConfig.flavor == "generic_free_only") {
            return 3;
        } else {
            return isPro() ? 5 : 2;
        }
    }


    /**
     * Logs every default preference value, so anything stored there, including user-settings JSON,
     * appears in debug output.
     */
    public void logSharedPreferences() {
        Map<String, ?> sp = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        for (Map.Entry<String, ?> entry : sp.entrySet()) {
            LogUtils.logDebug("SHARED-PREFERENCE", entry.getKey() + ": " + entry.getValue().toString());
        }
    }

    /**
     * Returns the saved location, or null if none is saved
     */
    public Location getSavedLocation() {
        // A coordinate of exactly 0, which is also the default for an unsaved key, counts as not
        // saved. A saved point on the equator or prime meridian therefore reads back as null.
        float lat = getSavedLatitude(this);
        float lng = getSavedLongitude(this);


        if (lat == 0 || lng == 0) {
            return null;
        } else {
            // The provider name is empty and only latitude and longitude are set, so accuracy and
            // time keep their defaults.
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            return location;
        }

    }


    /**
     * Looks up the address of a location with the device geocoder.
     *
     * @return address array with 0=address lines, 1=country code, 2=country name
     */
    public String[] geocodeAddress(Location location, String charSequencesReplacement, Context context, boolean useLineBreaks) {
        // Three empty strings come back when the geocoder finds nothing or throws IOException. The
        // country code or name may still be null when the found Address lacks them.
        String[] addrComponents = new String[]{"", "", ""}; // 0=address lines, 1=country code, 2=country name

        // getFromLocation blocks the calling thread, so the time the lookup took is logged.
        long start = System.currentTimeMillis();
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        Geocoder coder = new Geocoder(context, Locale.getDefault());
        List<Address> addressList;
        try {
            StringBuilder strReturnedAddress = new StringBuilder();
            addrComponents[0] = "";
            addrComponents[1] = "";
            addrComponents[2] = "";
            addressList = coder.getFromLocation(lat, lng, 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);
                // The address lines are concatenated with no separator between them.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    strReturnedAddress.append(address.getAddressLine(i));
                addrComponents[0] = strReturnedAddress.toString();
                // replace separators and, without line breaks, cut off the last part
                if (addrComponents[0] != null && addrComponents[0].length() > 0) {
                    // Every ", " inside a line becomes the caller's replacement, for example a
                    // line break.
                    addrComponents[0] = addrComponents[0].replace(", ", charSequencesReplacement);
                    if (!useLineBreaks) {
                        try {
                            // Cuts from the last separator onward. For example, "Main St 1, 12345
                            // Town, Country" with " - " gives "Main St 1 - 12345 Town". With no
                            // separator present, lastIndexOf is -1, substring throws, and the text
                            // stays as it was.
                            addrComponents[0] = addrComponents[0].substring(0, addrComponents[0].lastIndexOf(charSequencesReplacement));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    LogUtils.logDebug(TAG, "Address string from Android 6.0 on: " + addrComponents[0]);
                }
                // country code
                addrComponents[1] = address.getCountryCode();
                // country name
                addrComponents[2] = address.getCountryName();

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtils.logDebug(TAG, "formatLocationAddress() geocoding took " + (System.currentTimeMillis() - start) + " ms");
        return addrComponents;
    }


    /**
     * Checks if the service id is registered as running
     */
    public boolean isServiceRunning(int serviceId) {
        // Looks for an exact match of serviceId among the "|"-separated ids. A token that is not a
        // number ends the scan and returns false.
        try {
            String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
            if (runningServiceUpdateIds == null) {
                return false;
            } else {
                StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
                while (st.hasMoreTokens()) {
                    int serviceIdFromCurrentIteration = Integer.parseInt(st.nextToken());
                    if (serviceId == serviceIdFromCurrentIteration) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "isServiceRunning error", ex);
        }
        return false;
    }



    /**
     * Asks the system instead of the stored list, so it reports an ExploreService that is actually
     * alive even when the preference list disagrees.
     */
    public boolean isExploreServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ExploreService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRunningExploreService() {
        try {
            String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
            if (runningServiceUpdateIds == null) {
                return false;
            } else {
                // explore service ids are >= 1000
                StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
                while (st.hasMoreTokens()) {
                    int runningServiceId = Integer.parseInt(st.nextToken());
                    if (runningServiceId >= 1000) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "isServiceRunningAnyExplore error", ex);
        }
        return false;
    }



    public boolean hasRunningTrackingService() {
        try {
            String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
            if (runningServiceUpdateIds == null) {
                return false;
            } else {
                // tracking service ids are < 1000
                StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
                while (st.hasMoreTokens()) {
                    int runningServiceId = Integer.parseInt(st.nextToken());
                    if (runningServiceId < 1000) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "isServiceRunningAnyTracking error", ex);
        }
        return false;
    }




    public boolean isSoundEnabled(Integer accessGroupId) {
        // Group 1 has its own keys, and null or any other id uses the group-0 key. Sound defaults
        // to off and vibration to on.
        String key = accessGroupId != null && accessGroupId == 1 ? PREF_EXPLORE_SOUND_AGID1 : PREF_EXPLORE_SOUND_AGID0;
        return getInstance().getSettingsStore().getBoolean(key, false);
    }

    public boolean isVibrateEnabled(Integer accessGroupId) {
        String key = accessGroupId != null && accessGroupId == 1 ? PREF_EXPLORE_VIBRATE_AGID1 : PREF_EXPLORE_VIBRATE_AGID0;
        return getInstance().getSettingsStore().getBoolean(key, true);
    }





    /**
     * Stores the new state and clears the notified flag whenever the state changes. Only a change
     * from subscribed to not subscribed uploads settings silently for group 0 with service id -1.
     * The notified flag is set once that upload reports true.
     */
    public void setSubscribed(boolean isSubscribed) {

        LogUtils.logDebug(TAG, "setSubscribed isSubscribed=" + isSubscribed);

        final boolean wasSubscribed = settings.getBoolean("keyPrefIsSubs", false);
        // set new state
        getSettingsStore().storeBoolean("keyPrefIsSubs", isSubscribed);
        if (wasSubscribed != isSubscribed) {
            LogUtils.logInfo(TAG, "isSubscribed changed! wasSubscribed=" + wasSubscribed + " isSubscribed=" + isSubscribed);
            getSettingsStore().remove("keySubscriptionEndedServerNotfied");
        }
        // wasSubscribed was read before the store, so a later call with false, after a failed
        // upload, no longer meets the condition below.
        final boolean alreadyServerNotified = getInstance().getSettingsStore().getBoolean("keySubscriptionEndedServerNotfied", false);
        if (wasSubscribed && !isSubscribed && !alreadyServerNotified) {
            LogUtils.logInfo(TAG, "setSubscribed ended isSubscribed= " + isSubscribed + " , subscription downgrading from Ultimate to Pro wasSubscribed=" + wasSubscribed + " serverNotified=" + alreadyServerNotified + "...");
            getInstance().updateServerUserSettings(true, 0, -1, new ResultListener<Boolean>() {
                @Override
                public void onResult(ApiMessage apiMessage, Boolean result) {
                    LogUtils.logDebug(TAG, "isSubscribed subscription downgrading settings to server? =" + result);
                    if (Boolean.TRUE.equals(result)) {
                        // stored on server, set to server notified
                        getInstance().getSettingsStore().storeBoolean("keySubscriptionEndedServerNotfied", true);
                        LogUtils.logDebug(TAG, "isSubscribed subscription downgrading set serverNotified=true");
                    }
                }

                @Override
                public void onError(Exception e) {
                    // ignore & try next time
                }
            });
        }
    }

    /**
     * Reads the stored flag on each call and defaults to false when it was never stored.
     */
    public boolean isSubscribed2() {
        // get subscription state from local settings (not from server)
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isSubscribed = appSharedPrefs.getBoolean("keyPrefIsSubs", false);
        LogUtils.logDebug(TAG, "isSubscribed() return: " + isSubscribed);
        return isSubscribed;
    }

    /**
     * Only checks that a timestamp is stored, not whether it has passed, so any stored end time,
     * past or future, returns true.
     */
    public boolean hasTimedAccess() {
        // a stored end timestamp other than 0 means timed access
        long endOfTrialTimeSpan = getInstance().getSettingsStore().getLong(PREF_EXTENSION_END_TIMESTAMP, 0);
        return endOfTrialTimeSpan != 0;
    }


    /**
     * Unlike setSubscribed, the upload is sent whenever the notified flag is unset. Every call in
     * either direction therefore repeats the upload until one reports true.
     */
    public void setPro(boolean isPro) {

        LogUtils.logDebug(TAG, "setPro to isPro=" + isPro);
        final boolean wasPro = getSettingsStore().getBoolean("keyPrefIsPro", false);
        // set new state
        getSettingsStore().storeBoolean("keyPrefIsPro", isPro);
        // The key is removed right after storing false, so readers fall back to their default of
        // false.
        if (!isPro) {
            // remove must be in this case (we will use default value on read)
            getSettingsStore().remove("keyPrefIsPro");
        }
        if (wasPro != isPro) {
            LogUtils.logInfo(TAG, "isPro changed! wasPro=" + wasPro + " isPro=" + isPro);
            getSettingsStore().remove("keyProBoughtServerNotified");
        }

        boolean serverNotified = getInstance().getSettingsStore().getBoolean("keyProBoughtServerNotified", false);
        LogUtils.logDebug(TAG, "isPro serverNotified=" + serverNotified + " wasPro=" + wasPro);
        if (!serverNotified) {
            // new state, send to server!
            LogUtils.logInfo(TAG, "isPro new state serverNotified=" + serverNotified + " new state isPro=" + isPro + " wasPro=" + wasPro + " -> update server...");
            getInstance().updateServerUserSettings(true, 0, -1, new ResultListener<Boolean>() {
                @Override
                public void onResult(ApiMessage apiMessage, Boolean result) {
                    LogUtils.logDebug(TAG, "isPro update to server ok? " + result);
                    if (Boolean.TRUE.equals(result)) {
                        getInstance().getSettingsStore().storeBoolean("keyProBoughtServerNotified", true);
                        LogUtils.logDebug(TAG, "isPro update to server serverNotified=true");
                    }
                }

                @Override
                public void onError(Exception e) {
                    // ignore & try next time
                }
            });
        }
    }


    /**
     * Throttled: a call within 5000 ms of lastResetTime returns early. lastResetTime starts when
     * the object is built and is set again by ResetCallback when the server answers. For example,
     * with a reset answered at t=2 s, a call at t=5 s is ignored and one at t=8 s runs.
     */
    public void resetUserSettingsRemote(final Integer accessGroupId, final Integer serviceId) {
        // The counter also counts calls the throttle ignores.
        resetCount++;
        LogUtils.logErrorMessage(TAG, "resetUserSettingsRemoteAndNotifyRunningServicesRemote #" + resetCount
                + " (e.g. got 403 FORBIDDEN answer), setting back UserSettings and notifying active services countFailedResetsDueToForbidden403=" + resetCount + "...");
        Date currentTime = new Date();
        if (currentTime.getTime() - lastResetTime.getTime() < 5000) {
            LogUtils.logDebug(TAG, "reset ignoring...");
        } else {
            // clear user settings locally
            clearUserSettingsLocally();
            updateServerUserSettings(true, accessGroupId, serviceId, new ResetCallback(this, accessGroupId, serviceId));
        }
    }


    /**
     * Null when no access-group array is stored or it cannot be parsed.
     */
    public JSONArray getAccessGroups() {
        return getPrefJsonArray(PREF_ACCESS_GROUPS);
    }

    /**
     * Gives an empty list when nothing is stored. On a non-numeric token, the ids parsed before it
     * are kept and the rest are dropped.
     */
    public List<Integer> getRunningServiceIds() {
        List<Integer> runningServiceIds = new ArrayList<>(0);
        try {
            String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
            if (runningServiceUpdateIds == null) {
                return runningServiceIds;
            } else {
                // This first pass only counts and logs the tokens; the second pass below builds
                // the list.
                if (LogUtils.isLoggingEnabled()) {
                    int numRunningServices = 0;
                    StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
                    while (st.hasMoreTokens()) {
                        String val = st.nextToken();
                        LogUtils.logDebug(TAG, "runningService: " + val);
                        numRunningServices++;
                    }
                    LogUtils.logInfo(TAG, "getRunningServiceIds nr runningServices=" + numRunningServices);
                }

                StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
                while (st.hasMoreTokens()) {
                    runningServiceIds.add(Integer.parseInt(st.nextToken()));
                }
                LogUtils.logInfo(TAG, "getRunningServiceIds currently running services: " + runningServiceIds.size() + " runningServiceIds=" + runningServiceUpdateIds);
            }

        } catch (Exception ex) {
            LogUtils.logError(TAG, "getRunningServiceIds error", ex);
        }
        return runningServiceIds;
    }


    /**
     * Groups the running ids by the base id from NetUtils.toBaseId. Each group lists the type
     * prefix of each of its services in stored order, and duplicate prefixes are kept.
     */
    public Map<Integer, List<String>> getActiveServicesByGroup() {
        List<Integer> serviceIds = getRunningServiceIds();
        if (serviceIds == null) {
            return null;
        } else {
            Map<Integer, List<String>> activeServicesByAgId = new HashMap<Integer, List<String>>(serviceIds.size());
            for (int i = 0; i < serviceIds.size(); i++) {
                Integer serviceId = serviceIds.get(i);
                LogUtils.logDebug(TAG, "Running serviceId=" + serviceId);

                int accessGroupId = NetUtils.toBaseId(serviceId);
                String serviceNamePrefix = NetUtils.getTypePrefix(serviceId);
                // Creates the list the first time a group appears; the else branch adds to the
                // existing list and stores it again under the same key.
                if (activeServicesByAgId.get(accessGroupId) == null || activeServicesByAgId.get(accessGroupId).size() == 0) {
                    List<String> activeServices = new ArrayList<String>(1);
                    activeServices.add(serviceNamePrefix);
                    activeServicesByAgId.put(accessGroupId, activeServices);
                } else {
                    List<String> activeServices = activeServicesByAgId.get(accessGroupId);
                    activeServices.add(serviceNamePrefix);
                    activeServicesByAgId.put(accessGroupId, activeServices);
                }
                LogUtils.logDebug(TAG, "added activeServices for accessGroupId=" + accessGroupId + " nrServices=" + activeServicesByAgId.get(accessGroupId).size());
            }
            if (LogUtils.isLoggingEnabled()) {
                for (Map.Entry<Integer, List<String>> activeServiceEntry : activeServicesByAgId.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    for (String serviceName : activeServiceEntry.getValue()) {
                        sb.append(serviceName).append("\t");
                    }
                    LogUtils.logDebug(TAG, "runningServices active AccessGroupId: " + activeServiceEntry.getKey() + " has " + activeServiceEntry.getValue().size() + " services: " + sb.toString());
                }
            }
            return activeServicesByAgId;
        }
    }

    /**
     * Adds the service id to the running services stored in the preferences
     *
     * @param serviceId
     * @return always true
     */
    public boolean registerRunningService(final Integer serviceId) {
        // Appends serviceId unless it is already present. For example, a stored "5" plus 1001
        // gives "5|1001", while registering 5 again leaves it unchanged. The preference is written
        // back in both cases.
        String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
        if (runningServiceUpdateIds == null || runningServiceUpdateIds.length() == 0) {
            runningServiceUpdateIds = String.valueOf(serviceId);
        } else {
            // check whether the serviceId is already registered
            boolean serviceIdFoundRegistered = false;
            StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                // Unlike the readers above, a non-numeric stored token throws out of this method
                // before anything is written.
                int currentServiceId = Integer.parseInt(val);
                if (serviceId == currentServiceId) {
                    serviceIdFoundRegistered = true;
                }
            }
            if (serviceIdFoundRegistered == false) {
                runningServiceUpdateIds += "|" + serviceId;
                LogUtils.logDebug(TAG, "registerRunningServiceId added serviceId=" + serviceId + " new runningServices=" + runningServiceUpdateIds);
            } else {
                LogUtils.logDebug(TAG, "registerRunningServiceId already registered? serviceId=" + serviceId);
            }
        }

        setPrefString(OTLManager.PREF_SERVICES_RUNNING, runningServiceUpdateIds);
        if (LogUtils.isLoggingEnabled()) {
            StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
            int numRunningServices = 0;
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                LogUtils.logDebug(TAG, "runningService: " + val);
                numRunningServices++;
            }
            LogUtils.logErrorMessage(TAG, "registerRunningServiceId nr runningServices=" + numRunningServices + " runningServices=" + runningServiceUpdateIds);
        }
        // The server call runs on its own thread so this method does not wait for the network. The
        // broadcasts that follow let the tracking and explore screens refresh.
        final Integer accessGroupId = NetUtils.toBaseId(serviceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackingServerApi.updateActiveServicesOnServer(OTLManager.this, accessGroupId, serviceId);
            }
        }).start();
        sendTrackingUpdate();

        sendExploreUpdate();

        return true;
    }


    /**
     * Removes the service id from the running services stored in the preferences
     *
     * @param serviceId
     * @return false if no services were registered
     */
    public boolean unregisterRunningService(final Integer serviceId) {
        // Rebuilds the list without serviceId. For example, "3|1000|7" minus 1000 becomes "3|7|",
        // and the trailing "|" is then cut to give "3|7". Removing the only id leaves "" and
        // deletes the key. Returns false only when nothing was stored; an unknown id still
        // rewrites the list, notifies the server and returns true.
        try {
            String runningServiceUpdateIds = getPrefString(PREF_SERVICES_RUNNING);
            if (runningServiceUpdateIds == null || runningServiceUpdateIds.length() == 0) {
                return false;
            }
            StringTokenizer st = new StringTokenizer(runningServiceUpdateIds, "|");
            st.countTokens();
            String newServiceUpdateIds = "";
            int numRunningServicesUpdateIds = 0;
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                int valInt = Integer.parseInt(val);
                if (serviceId != valInt) {
                    newServiceUpdateIds += val + "|";
                    numRunningServicesUpdateIds++;
                } else {
                    LogUtils.logInfo(TAG, "unregisterRunningServiceId removed serviceId=" + val);
                }
            }
            // remove last "|"
            if (numRunningServicesUpdateIds > 0) {
                newServiceUpdateIds = newServiceUpdateIds.substring(0, newServiceUpdateIds.length() - 1);
            }
            if (newServiceUpdateIds.length() == 0) {
                removePref(PREF_SERVICES_RUNNING);
                LogUtils.logInfo(TAG, "unregisterRunningServiceId all services killed, services=0, set key to NULL");
            } else {
                setPrefString(PREF_SERVICES_RUNNING, newServiceUpdateIds);
                LogUtils.logErrorMessage(TAG, "unregisterRunningServiceId numRunningServices=" + numRunningServicesUpdateIds + " runningServicesUpdateIds=" + newServiceUpdateIds);
            }

            // Like registration, the server is updated on a new thread and both UI broadcasts
            // follow.
            final Integer accessGroupId = NetUtils.toBaseId(serviceId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TrackingServerApi.updateActiveServicesOnServer(OTLManager.this, accessGroupId, serviceId);
                }
            }).start();

            sendTrackingUpdate();

            sendExploreUpdate();

        } catch (Exception ex) {
            LogUtils.logError(TAG, "unregisterRunningServiceId error", ex);
        }
        return true;
    }


    /**
     * Read the saved latitude
     */
    private float getSavedLatitude(Context context) {
        // The default 0 is what getSavedLocation treats as no saved position.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getFloat(PREF_LOCATION_LAT, 0);

    }

    /**
     * Read the saved longitude
     */
    private float getSavedLongitude(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getFloat(PREF_LOCATION_LNG, 0);
    }

    /**
     * Offers the text through the system chooser, with a fixed subject from resources.
     */
    public void shareText(String location, Activity activity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.email_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, location);

        activity.startActivity(Intent.createChooser(sendIntent, activity
                .getResources().getString(R.string.select_application)));

    }


    /**
     * Send an email
     *
     * @param target to whom to send
     * @param subject subject of the email, otherwise the stored or a default subject will be used
     * @param message will be send as HTML
     * @param activity
     */
    public void sendEmail(String target, String subject, String message, Activity activity, boolean isFromCockpit, boolean isForFeedback) {
        // The subject falls back in order: the argument if not null, then the stored
        // PREF_EMAIL_SUBJECT, then the feedback subject when isForFeedback, else the cockpit or
        // tracking subject. An empty-string argument is kept, since only null triggers the
        // fallback. CC and BCC come from preferences and are added only when non-empty.
        Intent send = new Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/html");

        if (target != null && target.length() > 0) {
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{target});
        }

        String cc = OTLManager.getInstance().getEmailCc(activity);
        String bcc = OTLManager.getInstance().getEmailBcc(activity);
        if (subject == null) {
            subject = OTLManager.getInstance().getEmailSubject(activity);
            if (subject == null || subject.length() == 0) {
                if (isForFeedback) {
                    subject = activity.getResources().getString(R.string.email_subject);
                } else {
                    subject = isFromCockpit ? activity.getResources().getString(R.string.email_subject_cockpit) : activity.getResources().getString(R.string.email_subject_tracking);
                }
            }
        }
        if (cc != null && cc.length() > 0) {
            send.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        if (bcc != null && bcc.length() > 0) {
            send.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
        }
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, message);

        activity.startActivity(Intent.createChooser(send, activity
                .getResources().getString(R.string.select_email_app)));

    }

    /**
     * Open a SMS app, addressed to the phone number if one is given
     *
     * @param target phone number or null/empty
     * @param activity
     */
    public void openSms(String target, String message, Activity activity) {

        Intent send;

        LogUtils.logDebug(TAG, "OpenSMS: " + target);

        // target specified
        if (target != null && target.length() > 0) {
            // With a number, smsto: addresses it directly and the text goes in the sms_body extra.
            Uri smsUri = Uri.parse("smsto:" + target);
            send = new Intent(Intent.ACTION_SENDTO, smsUri);
            send.putExtra("sms_body", message);
            activity.startActivity(send);
        } else {
            // Without a number, KitKat and later send plain text, aimed at the default SMS app
            // when the system names one. Older versions open the SMS view type instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                String smsApp = Telephony.Sms.getDefaultSmsPackage(activity);
                send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, message);

                if (target != null && target.length() > 0) {
                    send.putExtra("address", target);
                }
                if (smsApp != null) {
                    send.setPackage(smsApp);
                }
                activity.startActivity(send);
            } else {
                send = new Intent(Intent.ACTION_VIEW);
                send.putExtra("sms_body", message);
                if (target != null && target.length() > 0) {
                    send.putExtra("address", target);
                }
                send.setType("vnd.android-dir/mms-sms");
                activity.startActivity(send);
            }
        }
    }


    /**
     * Opens a map app at the coordinates, optionally with a search query
     *
     * @param latitude
     * @param longitude
     * @param query optional search query
     */
    public void openMap(double latitude, double longitude, String query, Activity activity) {
        // The query is URL-encoded after ?q=, so latitude 1.5, longitude 2.5 and query "A B" give
        // geo:1.5,2.5?q=A+B. Any exception, for example from no app handling the URI, is shown as
        // an error dialog on the activity.
        try {
            String location = "geo:" + latitude + "," + longitude;
            if (query != null) {
                location += "?q=" + URLEncoder.encode(query, "UTF-8");
            }

            LogUtils.logDebug(TAG, "Opening maps: " + location);

            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));

        } catch (Exception ex) {
            ex.printStackTrace();
            showError(activity, ex);
        }
    }


    /**
     * Unlike openMap, nothing here catches the exception startActivity throws when no app handles
     * the URL.
     */
    public void openUrl(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /** show an error message */
    public void showError(Context context, Throwable exception) {
        // The localized exception message is appended directly after the resource text, so any
        // spacing must come from the resource string.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(context.getResources()
                .getString(R.string.unexpected_error_occurred)
                + exception.getLocalizedMessage());
        alertDialogBuilder.setNeutralButton(R.string.ok, null);

        alertDialogBuilder.show();

    }


    /**
     * Stores a float, so only about seven significant digits of the coordinate survive.
     */
    private void saveLatitude(float latitude) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(PREF_LOCATION_LAT, latitude);
        prefsEditor.commit();
    }

    private void saveLongitude(float longitude) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(PREF_LOCATION_LNG, longitude);
        prefsEditor.commit();
    }

    /**
     * Both values are cast to float. For example, 48.1371542 reads back near 48.13715, and a
     * coordinate that rounds to 0 later reads as unsaved.
     */
    public void saveLocation(Location location) {
        saveLatitude((float) location.getLatitude());
        saveLongitude((float) location.getLongitude());
    }

    /**
     * Formats a distance in meters or feet, as set in the preferences ("metric" by default)
     *
     * @param context
     * @param meters the distance in meters
     * @return rounded distance with unit
     */
    public String formatDistance(Context context, double meters) {
        // Any value other than "metric" gives feet. For example, 12.4 m becomes "12 m" in metric,
        // and 100 m becomes 328.08 ft, which rounds to "328 ft".
        String prefLength = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DISPLAY_MEASUREMENT, "metric");
        StringBuffer sb = new StringBuffer();
        if ("metric".equals(prefLength)) {
            sb.append(Math.round(meters)).append(" m");
        } else {
            sb.append(Math.round(meters * 3.2808)).append(" ft");
        }
        return sb.toString();
    }

    public String formatLongitude(Location location, Context context, boolean displayDegreeSymbol) {
        StringBuilder sb = new StringBuilder();
        try {
            double lng = location.getLongitude();
            // Only strictly positive longitudes get the east label, so 0 and negatives get west.
            // The sign is then dropped before formatting.
            sb.append(context.getString(lng > 0 ? R.string.east_short : R.string.west_short)).append(" ");
            lng = Math.abs(lng);
            // Reads the degree setting from the application, not from context. In "dms" mode,
            // Location.convert gives degrees:minutes:seconds, and the seconds are cut to five
            // characters, so "30.12345" becomes "30.12".
            if ("dms".equals(getDisplayDegrees(OTLManager.getInstance()))) {
                String dms = Location.convert(lng, Location.FORMAT_SECONDS);
                String parts[] = dms.split(":");
                sb.append(parts[0]);
                if (displayDegreeSymbol) {
                    sb.append("° ");
                } else {
                    sb.append(" ");
                }
                sb.append(parts[1]);
                sb.append("' ");
                sb.append(parts[2].length() > 5 ? parts[2].substring(0, 5) : parts[2]);
                sb.append("\"");
            } else {
                // Decimal degrees of the absolute value. For example, -33.5 was already labelled
                // west and prints as 33.5.
                sb.append(Location.convert(lng, Location.FORMAT_DEGREES));
                if (displayDegreeSymbol) {
                    sb.append("°");
                }
            }

        } catch (Exception ex) {
            // On an exception, the text built so far is returned. A null location throws before
            // anything is appended, so it gives an empty string.
            LogUtils.logError(TAG, "formatLongitude ex " + ex.getMessage(), ex);
        }
        return sb.toString();
    }

    /**
     * Same as formatLongitude with north and south labels; a latitude of exactly 0 gets the south
     * label.
     */
    public String formatLatitude(Location location, Context context, boolean displayDegreeSymbol) {
        StringBuilder sb = new StringBuilder();
        try {
            double lat = location.getLatitude();
            sb.append(context.getString(lat > 0 ? R.string.north_short : R.string.south_short)).append(" ");
            lat = Math.abs(lat);
            if ("dms".equals(getDisplayDegrees(OTLManager.getInstance()))) {
                String dms = Location.convert(lat, Location.FORMAT_SECONDS);
                String parts[] = dms.split(":");
                sb.append(parts[0]);
                if (displayDegreeSymbol) {
                    sb.append("° ");
                } else {
                    sb.append(" ");
                }
                sb.append(parts[1]);
                sb.append("' ");
                sb.append(parts[2].length() > 5 ? parts[2].substring(0, 5) : parts[2]);
                sb.append("\"");
            } else {
                sb.append(Location.convert(lat, Location.FORMAT_DEGREES));
                if (displayDegreeSymbol) {
                    sb.append("°");
                }
            }

        } catch (Exception ex) {
            LogUtils.logError(TAG, "formatLatitude ex " + ex.getMessage(), ex);
        }
        return sb.toString();
    }


    /**
     * Sorts accuracy in meters into buckets: no location gives 0, 500 or more gives 1, 200 or more
     * gives 2, 50 or more gives 3, and below 50 gives 4. For example, 120 m gives accuracy_3.
     */
    public int getAccuracyDrawable(LocationInfo locationInfo) {
        // set icon of loc accuracy
        if (locationInfo.getLocation() == null) {
            return R.drawable.accuracy_0;
        } else {
            if (locationInfo.getLocation().getAccuracy() >= 500.0F) {
                // accuracy >= 500
                return R.drawable.accuracy_1;
            } else if (locationInfo.getLocation().getAccuracy() >= 200.0F) {
                // accuracy >= 200
                return R.drawable.accuracy_2;
            } else if (locationInfo.getLocation().getAccuracy() >= 50.0F) {
                // accuracy 200-50
                return R.drawable.accuracy_3;
            } else {
                return R.drawable.accuracy_4;
            }
        }
    }


    /**
     * Generates a random password with the given number of characters.
     *
     * @return
     */
    public String generateRandomPassword(int numChars) {
        // Takes the first numChars characters of a random UUID string, which has the form
        // 8-4-4-4-12 hex digits. So 6 gives six hex digits, while 10 or 12 include the hyphen at
        // index 8. numChars above 36 throws.
        String secretKey = UUID.randomUUID().toString().substring(0, numChars);
        LogUtils.logDebug(TAG, "generateRandomPassword: generated password with " + numChars + " chars");
        return secretKey;
    }


    /**
     * Searches the stored groups one by one by agid. getString turns a numeric agid into text, so
     * "1" matches a stored 1. A null id, no stored array, no match or unparsable JSON all give
     * null.
     */
    public JSONObject getAccessGroup(String accessGroupId) {
        if (accessGroupId == null) {
            LogUtils.logWarning(TAG, "getAccessGroup cannot for accessGroupId=" + accessGroupId);
            return null;
        } else {
            // read accessGroups
            String prefAccessGroups = getInstance().getPrefString(PREF_ACCESS_GROUPS);
            if (prefAccessGroups == null) {
                LogUtils.logWarning(TAG, "getAccessGroup no accessGroups yet!");
                return null;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(prefAccessGroups);
                    // find the access group with this id
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject accessGroupMap = jsonArray.getJSONObject(i);
                        if (accessGroupMap != null) {
                            if (accessGroupId.equals(accessGroupMap.getString("agid"))) {
                                LogUtils.logDebug(TAG, "getAccessGroup for accessGroupId=" + accessGroupId + ": " + accessGroupMap.toString());
                                return accessGroupMap;
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.logError(TAG, "getAccessGroup() error " + ex.getMessage(), ex);
                }
                return null;
            }
        }
    }


    /**
     * The cursor must sit on a row with _ID, DISPLAY_NAME and HAS_PHONE_NUMBER columns. Phones are
     * queried only when the contact reports one, and emails always. Each number and address is
     * kept once, in query order. The item carries the name, the contact id as title, the numbers
     * as items and the addresses as other items.
     */
    public ServiceItem readContact(Cursor cursor, Context context) {
        ContentResolver cr = context.getContentResolver();
        String contactID = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID ));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        ArrayList<String> phoneNumbers = new ArrayList<String>();
        ArrayList<String> emailAddresses = new ArrayList<String>();

        LogUtils.logDebug(TAG, "id: " + contactID + ", name: " + name);

        //telefon
        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);
            // Can be more that one, so make some list
            while (phones.moveToNext()) {
                String phone = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                LogUtils.logDebug(TAG, "phone number: " + phone);
                if (!phoneNumbers.contains(phone)) {
                    phoneNumbers.add(phone);
                }
            }
            phones.close();
        }
        // email(s)
        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID}, null);
        // Can be more that one, so make some list
        while (emails.moveToNext()) {
            String email_address = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            String emailType = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            LogUtils.logDebug(TAG, "email: " + email_address + ", emailType: " + emailType);
            if (!emailAddresses.contains(email_address)) {
                emailAddresses.add(email_address);
            }
        }
        emails.close();

        ServiceItem serviceItem = new ServiceItem(name, null, null);
        serviceItem.setTitle(contactID);
        serviceItem.setItems(phoneNumbers);
        serviceItem.setOtherItems(emailAddresses);

        return serviceItem;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Activities must set this while showing, because updateServerUserSettings shows its progress
     * dialog on it.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * %2C is the encoded comma, so 48.1372 and 11.5755 give q=48.1372%2C11.5755. The coordinates
     * are first rounded according to the Pro state.
     */
    public String buildMapUrl(LocationInfo locationInfo, Context context) {
        double roundedLat = roundLatitude(locationInfo);
        double roundedLng = roundLongitude(locationInfo);

        StringBuffer mapUrl = new StringBuffer("https://maps.google.com/maps?q=");
        mapUrl.append(roundedLat).append("%2C").append(roundedLng);
        return mapUrl.toString();
    }

    /**
     * Fixed zoom 15 and 90x90 size, with the same rounded point used both as the center and as the
     * marker position.
     */
    public String buildStaticMapUrl(LocationInfo locationInfo, Context context) {
        double roundedLat = roundLatitude(locationInfo);
        double roundedLng = roundLongitude(locationInfo);

        StringBuffer staticMapUrl = new StringBuffer("http://maps.google.com/maps/api/staticmap?center=");
        staticMapUrl.append(roundedLat).append(",").append(roundedLng).append("&zoom=15&size=90x90&maptype=roadmap&sensor=true");
        staticMapUrl.append("&markers=icon:https://service.example/assets/map_marker_green.png|");
        staticMapUrl.append(roundedLat).append(",").append(roundedLng);
        return staticMapUrl.toString();
    }

    /**
     * Pro keeps 5 decimals and free keeps 4. For example, 11.575492 gives 11.57549 with Pro and
     * 11.5755 without.
     */
    public double roundLongitude(LocationInfo locationInfo) {
        double roundedLng = 0;
        if (isPro()) {
            double roundValue = 100000;
            roundedLng = Math.round(locationInfo.getLocation().getLongitude() * roundValue) / roundValue;
        } else {
            double roundValue = 10000;
            roundedLng = Math.round(locationInfo.getLocation().getLongitude() * roundValue) / roundValue;
        }
        return roundedLng;
    }

    /**
     * Same rule as roundLongitude. For example, 48.137154 times 10000 is 481371.54, which rounds
     * to 481372, giving 48.1372 for free users; Pro gives 48.13715.
     */
    public double roundLatitude(LocationInfo locationInfo) {
        double roundValue;
        if (isPro()) {
            // pro
            roundValue = 100000;
        } else {
            roundValue = 10000;
        }

        return Math.round(locationInfo.getLocation().getLatitude() * roundValue) / roundValue;

    }

    /**
     * Puts the group id and user id in the path and the group's password in the pw query
     * parameter.
     */
    public String getReportCaseUrl(Integer accessGroupId) {
        AccessGroupSettings accessGroupSettings = getAccessGroupSettings(accessGroupId);
        if (accessGroupSettings != null) {
            return "https://service.example/content/" + accessGroupId + "/" + getMobileUserId() + "/create?p=1&pw=" + accessGroupSettings.getPassword();
        } else {
            LogUtils.logErrorMessage(TAG, "Cannot generate url for reportcase password for accessGroupId=" + accessGroupId + " is NULL?!");
            return null;
        }
    }

    public void openUpgradeActivity(Activity context) {
        Intent fragmentIntent = new Intent(context, UpgradeToProActivity.class);
        // The same code is passed as an extra and used as the request code, so the caller's
        // onActivityResult can match the returned result.
        int REQUEST_PRO_ACTIVITY_CODE = 15;
        fragmentIntent.putExtra("requestCode", REQUEST_PRO_ACTIVITY_CODE);
        context.startActivityForResult(fragmentIntent, REQUEST_PRO_ACTIVITY_CODE);
    }

    public void openSubscribeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SubscribeActivity.class));
    }


    /**
     * Always returns an object. A null id falls back to group 0, and missing settings give null
     * fields. If reading fails partway, the fields read before the failure keep their values.
     */
    public AccessGroupSettings getAccessGroupSettings(Integer accessGroupId) {
        String name = null, email = null, phone = null, pw = null, newPw = null;
        try {
            if (accessGroupId == null) {
                LogUtils.logWarning(TAG, "getUserSettingsForAccessGroup called with accessGroupId=" + accessGroupId + " setting accessGroupId to default=0");
                accessGroupId = 0;
            }
            JSONObject jsonUserSettings = getPrefJsonObject("userSettingsForAccessGroupId" + String.valueOf(accessGroupId));

            if (jsonUserSettings != null) {
                // fill name, email, phone, passwords from the stored user settings
                name = jsonUserSettings.has("name") ? jsonUserSettings.getString("name") : null;
                email = jsonUserSettings.has("email") ? jsonUserSettings.getString("email") : null;
                phone = jsonUserSettings.has("phone") ? jsonUserSettings.getString("phone") : null;
                // there can be a password and a new/changed password
                pw = jsonUserSettings.has("password") ? jsonUserSettings.getString("password") : null;
                newPw = jsonUserSettings.has("passwordNew") ? jsonUserSettings.getString("passwordNew") : null;
            } else {
                name = null;
                email = null;
                phone = null;
                pw = null;
                newPw = null;
            }
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Error in updateUserSettings " + ex.getMessage(), ex);
        }
        return new AccessGroupSettings(accessGroupId, email, name, pw, newPw, phone);
    }



    /**
     * Builds new JSON each time, so any field that is null or empty here disappears from the
     * stored entry. The key is userSettingsForAccessGroupId followed by the group id.
     */
    public void updateUserSettingsForAccessGroup(AccessGroupSettings accessGroupSettings) {
        try {
            String key = "userSettingsForAccessGroupId" + String.valueOf(accessGroupSettings.getAccessGroupId());
            JSONObject jsonUserSettings = new JSONObject();

            if (accessGroupSettings.getName() != null && accessGroupSettings.getName().length() > 0) {
                jsonUserSettings.put("name", accessGroupSettings.getName());
            }
            if (accessGroupSettings.getEmail() != null && accessGroupSettings.getEmail().length() > 0) {
                jsonUserSettings.put("email", accessGroupSettings.getEmail());
            }
            if (accessGroupSettings.getPhone() != null && accessGroupSettings.getPhone().length() > 0) {
                jsonUserSettings.put("phone", accessGroupSettings.getPhone());
            }
            if (accessGroupSettings.getPassword() != null && accessGroupSettings.getPassword().length() > 0) {
                jsonUserSettings.put("password", accessGroupSettings.getPassword());
            }
            if (accessGroupSettings.getPasswordNew() != null && accessGroupSettings.getPasswordNew().length() > 0) {
                jsonUserSettings.put("passwordNew", accessGroupSettings.getPasswordNew());
            }
            // save to prefs
            getInstance().setPrefJsonObject(key, jsonUserSettings);
            LogUtils.logDebug(TAG, "updateUserSettingsForAccessGroup key=" + key + " accessGroupId=" + accessGroupSettings.getAccessGroupId() + " email=" + accessGroupSettings.getEmail() + " name=" + accessGroupSettings.getName());
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Error in updateUserSettings " + ex.getMessage(), ex);
        }
    }

    public void updateUserSettingsForAccessGroup(int accessGroupId, String email, String name, String password, String newPassword, String phone) {
        AccessGroupSettings accessGroupSettings = new AccessGroupSettings(accessGroupId, email, name, password, newPassword, phone);
        updateUserSettingsForAccessGroup(accessGroupSettings);
    }

    /**
     * The same intent goes out as a global and as a local broadcast, so receivers registered
     * either way get it. getInstance must already be set.
     */
    private static void sendTrackingUpdate() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        intent.putExtra("source", "manager");
        getInstance().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(intent);
    }

    /**
     * Same pattern as sendTrackingUpdate, for the explore screens.
     */
    private static void sendExploreUpdate() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_EXPLORE");
        intent.putExtra("source", "manager");
        getInstance().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(intent);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        // Null is accepted and logged as a null name before being stored.
        String fragmentName = currentFragment != null && currentFragment.getClass() != null ? currentFragment.getClass().getSimpleName() : null;
        LogUtils.logDebug(TAG, "UpdateUI setCurrentFragment to " + fragmentName + " instance of TrackingFragment? " + (currentFragment instanceof TrackingFragment));
        this.currentFragment = currentFragment;
    }

    /**
     * A name line appears only when the location has one, followed by latitude, longitude and
     * accuracy. A null location info gives null.
     */
    public String formatLocationSummary(LocationInfo locationInfo, Context context, boolean degreeSymbol) {
        if (locationInfo == null) return null;

        // multiline display
        StringBuilder sb = new StringBuilder();
        if (locationInfo.hasName()) {
            sb.append(locationInfo.getName());
            sb.append("\n");
        }
        sb.append(formatLatitude(locationInfo.getLocation(), context, degreeSymbol)).append(", ");
        sb.append(formatLongitude(locationInfo.getLocation(), context, degreeSymbol)).append("\n");
        sb.append(context.getResources().getString(R.string.accuracy)).append(": ").append(formatDistance(context, locationInfo.getLocation().getAccuracy()));
        return sb.toString();
    }


    /**
     * The analytics event name is the action, with category, action and label added as parameters.
     * Any exception, including one from analytics still being null before onCreate, is printed and
     * swallowed.
     */
    public void logEvent(String category, String action, String label, Long value) {
        try {
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("action", action);
            params.putString("label", label);
            // most callers pass no value; unboxing null would throw and lose the event
            if (value != null) {
                params.putLong("value", value);
            }
            analytics.logEvent(action, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Explore radius for the access group; for group 1 the server value of the access group is used and stored locally.
     *
     * @param accessGroupId
     * @return radius in meters
     */
    public int getExploreRadius(Integer accessGroupId) {
        // Defaults to 500 m. For group 1, a "ser" value in the stored access group overrides the
        // local value and is written back: stored 500 with server 1000 returns 1000 and stores it.
        // Without ser, the local value is kept and rewritten. Other ids, including null, read only
        // the group-0 key.
        String key = PREF_EXPLORE_RADIUS_AGID0;
        if (accessGroupId != null && accessGroupId == 1) {
            key = PREF_EXPLORE_RADIUS_AGID1;
        }
        int exploreRadius = getInstance().getSettingsStore().getInt(key, 500);
        if (accessGroupId != null && accessGroupId == 1) {
            JSONObject accessGroup = getInstance().getAccessGroup(String.valueOf(accessGroupId));
            if (accessGroup != null) {
                exploreRadius = accessGroup.optInt("ser", exploreRadius);
                LogUtils.logDebug(TAG, "getExploreRadius read/set server serviceExploreRadius=" + exploreRadius);
                // store to local settings
                getInstance().getSettingsStore().storeInt(key, exploreRadius);
            }
        } else {
            LogUtils.logDebug(TAG, "getExploreRadius read local exploreRadius =" + exploreRadius);
        }

        return exploreRadius;
    }


    /**
     * Explore interval for the access group; a server value of the access group is used and stored locally.
     *
     * @param accessGroupId
     * @return interval in seconds
     */
    public int getExploreInterval(Integer accessGroupId) {
        // Defaults to 600 s. Unlike the radius, every id looks up its access group for "sei" and
        // writes the result back. For a null id the lookup uses the text "null".
        String key = PREF_EXPLORE_INTERVAL_AGID0;
        if (accessGroupId != null && accessGroupId == 1) {
            key = PREF_EXPLORE_INTERVAL_AGID1;
        }
        int exploreInterval = getInstance().getSettingsStore().getInt(key, 600);
        JSONObject jsonObject = getInstance().getAccessGroup(String.valueOf(accessGroupId));
        if (jsonObject != null) {
            exploreInterval = jsonObject.optInt("sei", exploreInterval);
            LogUtils.logDebug(TAG, "getExploreInterval read/set server serviceExploreInterval =" + exploreInterval);
            getInstance().getSettingsStore().storeInt(key, exploreInterval);
        }
        return exploreInterval;
    }


    /**
     * Tracking interval for the access group; for group 1 the server value of the access group is used and stored locally.
     *
     * @param accessGroupId
     * @return interval in seconds
     */
    public int getTrackingInterval(Integer accessGroupId) {
        // Defaults to 1800 s. Only group 1 takes an "sti" value from its access group and stores
        // it; other ids read the group-0 key.
        String key = PREF_TRACKING_INTERVAL_AGID0;
        if (accessGroupId != null && accessGroupId == 1) {
            key = PREF_TRACKING_INTERVAL_AGID1;
        }
        int trackInterval = getInstance().getSettingsStore().getInt(key, 1800);
        if (accessGroupId != null && accessGroupId == 1) {
            JSONObject jsonObject = getInstance().getAccessGroup(String.valueOf(accessGroupId));
            if (jsonObject != null) {
                trackInterval = jsonObject.optInt("sti", trackInterval);
                LogUtils.logDebug(TAG, "getTrackingInterval read/set server serviceTrackInterval =" + trackInterval);
                getInstance().getSettingsStore().storeInt(key, trackInterval);
            }
        } else {
            LogUtils.logDebug(TAG, "getTrackingInterval local trackInterval =" + trackInterval);
        }
        return trackInterval;
    }

    public boolean isFacebookRecommended() {
        // whether sharing on facebook has been recommended
        PreferenceStore settingsStore = getSettingsStore();
        return settingsStore.getBoolean(PREF_RECOMMENDED_FACEBOOK, false);
    }


    /**
     * Holds an end timestamp; hasTimedAccess only checks whether it is nonzero.
     */
    private static final String PREF_EXTENSION_END_TIMESTAMP = "keyPrefA24hPT";

    /**
     * Name of a separate private preferences file used only for the contact slots.
     */
    private static final String OTL_PREFS = "OTL_PREFS";

    /**
     * Written as floats by saveLocation, and read back with 0 as the value meaning unsaved.
     */
    private static final String PREF_LOCATION_LAT = "PREF_LOCATION_LAT";
    private static final String PREF_LOCATION_LNG = "PREF_LOCATION_LNG";

    /**
     * JSON array of access groups. Entries carry agid and may carry ser, sei and sti, which the
     * radius and interval getters read.
     */
    private static final String PREF_ACCESS_GROUPS = "access_groups";

    /**
     * The group-0 keys also serve a null id and any id other than 1.
     */
    private static final String PREF_EXPLORE_SOUND_AGID0 = "service_explore_agid0_sound";
    private static final String PREF_EXPLORE_SOUND_AGID1 = "service_explore_agid1_sound";
    private static final String PREF_EXPLORE_VIBRATE_AGID0 = "service_explore_agid0_vibrate";
    private static final String PREF_EXPLORE_VIBRATE_AGID1 = "service_explore_agid1_vibrate";
    private static final String PREF_EXPLORE_RADIUS_AGID0 = "service_explore_agid0_radius";
    private static final String PREF_EXPLORE_RADIUS_AGID1 = "service_explore_agid1_radius";
    private static final String PREF_EXPLORE_INTERVAL_AGID0 = "service_explore_agid0_interval_sec";
    private static final String PREF_EXPLORE_INTERVAL_AGID1 = "service_explore_agid1_interval_sec";
    private static final String PREF_TRACKING_INTERVAL_AGID0 = "service_tracking_agid0_interval_sec";
    private static final String PREF_TRACKING_INTERVAL_AGID1 = "service_tracking_agid1_interval_sec";

    /** Key for remembering which services are running, ids separated by "|" */
    private static final String PREF_SERVICES_RUNNING = "services_running";

    /**
     * key for the unit of distances
     */
    private static final String PREF_DISPLAY_MEASUREMENT = "PREF_DISPLAY_MEASUREMENT";

    private static final String PREF_RECOMMENDED_FACEBOOK = "recommended_facebook";

}

/*
 * Alarm-driven receiver that, on each firing, re-arms its own exact alarm, refreshes the tracking
 * UI and starts a worker thread that obtains a location and posts it, with any cached waypoints,
 * to the tracking server. onReceive forces a 900 second interval for group 1 and then delegates to
 * the base receiver, whose inherited fields agid, serviceId, interval and currentLocation and
 * whose fetchCurrentLocation the rest of the code uses. The worker prefers a saved fix under five
 * minutes old and, for groups other than 1, can drop fixes by accuracy. It then calls
 * runPostToServer, which geocodes, builds the JSON body and logs the outcome to ErrorReporter.
 * Each run ends with an UPDATE_UI_TRACKING broadcast sent both locally and app-wide.
 */
package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;
import com.altetor.onetouchlocation.util.StringAndHtmlUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingBroadcastReceiverAGID1 extends BaseLocationPollingBroadcastReceiver {
    /**
     * Action values for the request's action field. JSONObject serializes an enum through
     * toString, so the constant name itself, such as add_waypoints, is what gets sent. Only
     * add_waypoint and add_waypoints are used here.
     */
    public enum WaypointAction {send_mail, add_waypoint, get_waypoints, delete_waypoints, update_user, add_waypoints, update_subscription}

    private static final String logTag = TrackingBroadcastReceiverAGID1.class.getSimpleName();


    /**
     * Sends one refresh intent two ways: through LocalBroadcastManager for receivers registered
     * with it in this process, and through the application context for receivers registered with
     * the system. It is called from both the main thread in onReceive and the worker thread.
     */
    private static void sendUiUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        intent.putExtra("source", "service");
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
        OTLManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Called when the worker's accuracy check rejects a fix, so nothing is posted for this firing;
     * the log entry is followed by a UI refresh.
     */
    private void notifyInaccurateLocation(Context context) {
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_location_update_too_inaccurate_not_sent), true));
        sendUiUpdateBroadcast();
    }

    /**
     * Used both when runPostToServer finds no location and when the accuracy filter in the worker
     * has no fix to check.
     */
    private void notifyLocationError(Context context) {
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_location_update_error), true));
        sendUiUpdateBroadcast();
    }

    /**
     * Posts the current fix, plus any cached waypoints, as one JSON request. Any exception,
     * whether from JSON, geocoding or the network, is printed and swallowed. The finally block
     * refreshes the UI on every exit, including the early return on an error status.
     */
    public void runPostToServer(final Context context) {

        try {
            LogUtils.logDebug(logTag, "runPostToServer() in TrackingBroadcastReceiverAGID1...");
            // Reads the shared field once, so the null check and all later reads see the same
            // object even if currentLocation changes meanwhile.
            final LocationInfo location = currentLocation;
            LogUtils.logDebug(logTag, "TrackingTask run, lastLocation=" + location);
            if (location == null) {
                notifyLocationError(context);
            } else {
                try {
                    // Uses the same settings key that is read below, so it runs on the cached list
                    // before that list is serialized into the request.
                    NetUtils.geocodeCachedWaypoints(context, "cached_waypoints_agid1");
                    // Taken once, before geocoding, and later passed to getWaypointJson together
                    // with the location.
                    final Date date = new Date();
                    final boolean isOnline = NetUtils.isInternetConnected(context);
                    // Offline, only geocoding is skipped: the three address fields become empty
                    // strings and the waypoint is still built and posted.
                    if (!isOnline) {
                        LogUtils.logDebug(logTag, "Currently no internet connection is available");
                        location.setAddress("");
                        location.setCountryCode("");
                        location.setCountryName("");
                        String notGeocoding = context.getString(R.string.no_internet_no_geocoding);
                        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, notGeocoding, true));
                    } else {
                        String[] addressData = OTLManager.getInstance().geocodeAddress(location.getLocation(), "\n", context, false);
                        // Indexes 0 to 2 are address, country code and country name, the fields
                        // the waypoint sends, so the returned array needs at least three entries.
                        location.setAddress(addressData[0]);
                        location.setCountryCode(addressData[1]);
                        location.setCountryName(addressData[2]);
                        String logAddress = "Address: " + addressData[0] + ",\nLat:" + location.getLocation().getLatitude() +
                                " Long:" + location.getLocation().getLongitude();
                        LogUtils.logDebug(logTag, logAddress);
                    }

                    // cached waypoints, if there are any, are sent along with the current one
                    final String waypointList = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints_agid1");
                    final JSONObject paramsObjectJSON = new JSONObject();
                    // True when nothing is cached, which selects add_waypoint. The payload below
                    // must use the matching shape: key waypoint for add_waypoint and key waypoints
                    // for add_waypoints.
                    boolean sendFirstWaypointFlag = StringAndHtmlUtils.isEmpty(waypointList);
                    if (sendFirstWaypointFlag) {
                        paramsObjectJSON.put("action", WaypointAction.add_waypoint);
                    } else {
                        paramsObjectJSON.put("action", WaypointAction.add_waypoints);
                    }

                    // Built after the address fields are set, so the location it receives already
                    // carries either the geocoded values or the blanks.
                    final JSONObject waypoint = TrackingServerApi.getWaypointJson(context, agid, date, location, false);

                    // Cached "[{..},{..}]" gives a three-element waypoints array with the current
                    // fix last. An empty string gives a single waypoint object.
                    if (waypointList.length() > 0) {
                        JSONArray waypointsJSON = new JSONArray(waypointList);
                        waypointsJSON.put(waypoint);
                        paramsObjectJSON.put("waypoints", waypointsJSON);
                    } else {
                        paramsObjectJSON.put("waypoint", waypoint);
                    }

                    // The response must be a JSON object with a status field. If status is
                    // missing, getString throws and the catch below skips the success entry.
                    final JSONObject resultJSON = TrackingServerApi.postRequest(agid, serviceId, "https://tracking.example/track", paramsObjectJSON, "application/json", "POST", context);

                    final String status = resultJSON.getString("status");
                    final String message = resultJSON.optString("message");
                    LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + message);

                    // An error status ends the run without a success entry, although the finally
                    // block still refreshes the UI. Any other status, not only an explicit success
                    // value, counts as sent.
                    if ("error".equals(status)) {
                        return;
                    }
                    String goodMessage = context.getString(R.string.service_tracking_agid_0_successfully_sent_loc);
                    // Group 1 gets its own success text, and every other group gets the group 0
                    // text.
                    if (agid==1) {
                        goodMessage = context.getString(R.string.service_tracking_agid_1_successfully_sent_loc);
                    }
                    ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, goodMessage));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            sendUiUpdateBroadcast();
        }
    }

    /**
     * Handles each alarm firing. It sets up state through the base receiver, re-arms the next
     * alarm and refreshes the UI on the calling thread. Location lookup and the network post then
     * move to a new thread, because network calls are not allowed on the main thread, where
     * broadcasts are delivered.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Group 1 ignores the configured value. It is assigned before super.onReceive(), so it is
        // already set during that call; the group is therefore read from the alarm's extras, as
        // super.onReceive() sets agid only then.
        if (intent.getIntExtra("agid", 0) == 1) {
            interval = 900; // force periodic setting to 900
        }

        super.onReceive(context, intent);

        LogUtils.logDebug(logTag, "TRACK Broadcast onReceive a=" + agid + " s=" + serviceId + " intent: " + intent);

        // Re-armed before the worker starts, so an exception in the worker thread cannot stop the
        // alarm chain.
        scheduleNextAlarm(); // schedule the next alarm
        sendUiUpdateBroadcast();  // tell the UI to refresh

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Location lastKnownLocation = OTLManager.getInstance().getSavedLocation();
                // A saved fix younger than 300000 ms (5 minutes) replaces currentLocation. An older
                // one leaves whatever currentLocation already holds.
                if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() < 300000) {  // not older than 5 minutes
                    // For example, a fix 120000 ms old is wrapped and used, while one 400000 ms
                    // old is skipped.
                    currentLocation = new LocationInfo(lastKnownLocation);
                    LogUtils.logDebug(logTag, "old location taken age=" + (System.currentTimeMillis() - lastKnownLocation.getTime()) + "ms");
                }
                // A new location is requested only when neither an earlier value nor a fresh saved
                // fix exists. The call runs here on the worker thread, not in onReceive.
                if (currentLocation == null) {
                    LogUtils.logDebug(logTag, "getting new current location...");
                    fetchCurrentLocation(context);
                }

                // The accuracy filter applies only to groups other than 1, and only when
                // ignore_bad_waypoints is on. Otherwise runPostToServer is called directly and
                // handles a null location itself.
                if (agid != 1 && OTLManager.getInstance().getSettingsStore().getBoolean("ignore_bad_waypoints", false)) {
                    if (currentLocation != null && currentLocation.getLocation() != null) {
                        // getAccuracy is a radius in meters: a 45 m fix is posted, while 100 m or
                        // 150 m is reported as inaccurate and not sent.
                        if (currentLocation.getLocation().getAccuracy() < 100) {
                            runPostToServer(context);
                        } else {
                            notifyInaccurateLocation(context);
                        }
                    } else {
                        notifyLocationError(context);
                    }
                } else {
                    runPostToServer(context);
                }
            }
        });

        workerThread.start();
    }

    /**
     * Arms the next firing one tracking interval from now, taking the delay from
     * getTrackingInterval(agid) in seconds, not from the interval field: 900 becomes 900000 ms.
     * The intent matches the one TrackingServiceAGID1 schedules (same receiver class, request code
     * 0). With FLAG_UPDATE_CURRENT the same PendingIntent is reused, so the new alarm replaces any
     * pending one, and the service's cancel in onDestroy also stops this chain.
     */
    private void scheduleNextAlarm() {
        final long alarmTimeOffset = OTLManager.getInstance().getTrackingInterval(agid) * 1000;
        final AlarmManager alarmManager = (AlarmManager) (OTLManager.getInstance().getSystemService(Context.ALARM_SERVICE));
        final Intent rebroadcastIntent = new Intent(OTLManager.getInstance(), TrackingBroadcastReceiverAGID1.class);
        // Carried forward so the next firing gets the same agid and serviceid extras.
        rebroadcastIntent.putExtra("agid", agid);
        rebroadcastIntent.putExtra("serviceid", serviceId);
        final PendingIntent schedule = PendingIntent.getBroadcast(OTLManager.getInstance(), 0, rebroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Exact, allowed while idle, with RTC_WAKEUP: the alarm fires on wall-clock time even in
        // Doze and wakes the device.
        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimeOffset, schedule);
    }

}

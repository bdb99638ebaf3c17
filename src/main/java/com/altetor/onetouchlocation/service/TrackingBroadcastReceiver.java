package com.altetor.onetouchlocation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.AlarmManagerCompat;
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

/**
 * Alarm receiver of the private tracking (access group 0), the twin of
 * TrackingBroadcastReceiverAGID1. It reschedules itself, then on a worker thread gets a fix and
 * posts it to the tracking server together with any cached waypoints, and to the user's own
 * server when that is switched on.
 */
public class TrackingBroadcastReceiver extends BaseLocationPollingBroadcastReceiver {
    /** The "action" values of the tracking server. */
    public enum TrackingAction {send_mail, add_waypoint, get_waypoints, delete_waypoints, update_user, add_waypoints, update_subscription}

    private static final String logTag = TrackingBroadcastReceiver.class.getSimpleName();

    private static void sendUiUpdateBroadcast() {
        Intent intent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        intent.putExtra("source", "service");
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(intent);
        OTLManager.getInstance().sendBroadcast(intent);
    }

    private void notifyInaccurateLocation(Context context) {
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_location_update_too_inaccurate_not_sent), true));
        sendUiUpdateBroadcast();
    }

    private void notifyLocationError(Context context) {
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_location_update_error), true));
        sendUiUpdateBroadcast();
    }

    /**
     * The JSON body of a waypoint request: the current waypoint alone, or after the cached ones.
     */
    private static JSONObject buildWaypointsRequest(String cachedWaypoints, JSONObject waypoint) throws Exception {
        JSONObject request = new JSONObject();
        if (StringAndHtmlUtils.isEmpty(cachedWaypoints)) {
            request.put("action", TrackingAction.add_waypoint);
            request.put("waypoint", waypoint);
        } else {
            JSONArray waypoints = new JSONArray(cachedWaypoints);
            waypoints.put(waypoint);
            request.put("action", TrackingAction.add_waypoints);
            request.put("waypoints", waypoints);
        }
        return request;
    }

    public void runPostToServer(final Context context) {
        try {
            final LocationInfo location = currentLocation;
            LogUtils.logDebug(logTag, "runPostToServer location=" + location);
            if (location == null) {
                notifyLocationError(context);
                return;
            }
            try {
                NetUtils.geocodeCachedWaypoints(context, "cached_waypoints_agid0");
                final Date date = new Date();
                if (!NetUtils.isInternetConnected(context)) {
                    // Without a connection no geocoding: the address fields go out blank.
                    location.setAddress("");
                    location.setCountryCode("");
                    location.setCountryName("");
                    ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.no_internet_no_geocoding), true));
                } else {
                    // 0=address lines, 1=country code, 2=country name
                    String[] addressData = OTLManager.getInstance().geocodeAddress(location.getLocation(), "\n", context, false);
                    location.setAddress(addressData[0]);
                    location.setCountryCode(addressData[1]);
                    location.setCountryName(addressData[2]);
                }

                // the external server is for Pro users with the subscription, as the toggle demands
                if ("on".equals(OTLManager.getInstance().getPrefString("ext_server_onoff"))
                        && OTLManager.getInstance().isPro() && OTLManager.getInstance().isSubscribed2()) {
                    postToExternalServer(context, date, location);
                }

                final String cachedWaypoints = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints_agid0");
                final JSONObject waypoint = TrackingServerApi.getWaypointJson(context, agid, date, location, false);
                final JSONObject request = buildWaypointsRequest(cachedWaypoints, waypoint);

                // On a network or server error postRequest caches the waypoints and throws.
                final JSONObject resultJSON = TrackingServerApi.postRequest(agid, serviceId, "https://tracking.example/track", request, "application/json", "POST", context);
                final String status = resultJSON.getString("status");
                LogUtils.logDebug(logTag, "Server response status: " + status + ", message: " + resultJSON.optString("message"));
                if ("error".equals(status)) {
                    return;
                }
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_successfully_sent_loc)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            sendUiUpdateBroadcast();
        }
    }

    /**
     * Posts the waypoint, with the user's name, e-mail and phone, to the URL set in the Tracking tab
     * (its parameters appended). sendExternalRequest logs the answer under access group -1 and keeps
     * unsent waypoints in cached_waypoints_external, which go out with the next one.
     */
    private void postToExternalServer(Context context, Date date, LocationInfo location) {
        try {
            String url = OTLManager.getInstance().getPrefString("ext_server_url");
            if (StringAndHtmlUtils.isEmpty(url)) {
                return;
            }
            String params = OTLManager.getInstance().getPrefString("ext_server_url_params");
            if (!StringAndHtmlUtils.isEmpty(params)) {
                params = params.trim();
                if (params.startsWith("?") || params.startsWith("&")) {
                    params = params.substring(1);
                }
                url = url.trim() + (url.contains("?") ? "&" : "?") + params;
            }
            NetUtils.geocodeCachedWaypoints(context, "cached_waypoints_external");
            final String cachedWaypoints = OTLManager.getInstance().getSettingsStore().getString("cached_waypoints_external");
            final JSONObject waypoint = TrackingServerApi.getWaypointJson(context, agid, date, location, true);
            TrackingServerApi.sendExternalRequest(-1, serviceId, url, buildWaypointsRequest(cachedWaypoints, waypoint), "application/json", "POST", context);
        } catch (Exception ex) {
            LogUtils.logError(logTag, "external server request failed", ex);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);

        LogUtils.logDebug(logTag, "TRACK Broadcast onReceive a=" + agid + " s=" + serviceId + " intent: " + intent);

        // Rescheduled first, so the chain goes on even if locating or posting fails.
        scheduleNextAlarm();
        sendUiUpdateBroadcast();

        // Locating waits and posting uses the network: both off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentLocation == null) {
                    fetchCurrentLocation(context);
                }
                LocationInfo location = currentLocation;
                if (OTLManager.getInstance().getSettingsStore().getBoolean("ignore_bad_waypoints", false)) {
                    if (location != null && location.getLocation() != null) {
                        if (location.getLocation().getAccuracy() < 100) {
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
        }).start();
    }

    /**
     * Same receiver class, request code and flag as TrackingService.scheduleAlarm, so this is the
     * one PendingIntent that the service cancels when it stops.
     */
    private void scheduleNextAlarm() {
        final long alarmTimeOffset = OTLManager.getInstance().getTrackingInterval(agid) * 1000L;
        final AlarmManager alarmManager = (AlarmManager) (OTLManager.getInstance().getSystemService(Context.ALARM_SERVICE));
        final Intent rebroadcastIntent = new Intent(OTLManager.getInstance(), TrackingBroadcastReceiver.class);
        rebroadcastIntent.putExtra("agid", agid);
        rebroadcastIntent.putExtra("serviceid", serviceId);
        final PendingIntent schedule = PendingIntent.getBroadcast(OTLManager.getInstance(), 0, rebroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimeOffset, schedule);
    }
}

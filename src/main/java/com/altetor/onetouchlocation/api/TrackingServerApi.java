package com.altetor.onetouchlocation.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model2.LocationInfo;
import com.altetor.onetouchlocation.service.TrackingBroadcastReceiver;
import com.altetor.onetouchlocation.util.AppVersion;
import com.altetor.onetouchlocation.util.BatteryUtils;
import com.altetor.onetouchlocation.util.ErrorReporter;
import com.altetor.onetouchlocation.util.GeoMath;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API wrapper class that takes care of low level connection, sending of requests and reading the responses.
 * Also does error handling on network and model level.
 */
public class TrackingServerApi {
    private static final String LOG_TAG = TrackingServerApi.class.getSimpleName();

    /**
     * Transforms the given arguments into a JSON Object that represents a waypoint.
     *
     * @param agid Access group id number
     * @param currentTime Date object
     * @param locationInfo LocationInfo object that carries all the information to store with the Waypoint
     * @param addUserData whether the JSON object should also have user data in it
     * @return JSONObject, only partially filled if an error occurred
     */
    public static JSONObject getWaypointJson(Context context, Integer agid, Date currentTime, LocationInfo locationInfo, boolean addUserData) {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", GeoMath.roundDouble(locationInfo.getLocation().getLatitude(), 6, BigDecimal.ROUND_HALF_UP));
            json.put("lon", GeoMath.roundDouble(locationInfo.getLocation().getLongitude(), 6, BigDecimal.ROUND_HALF_UP));
            json.put("address", locationInfo.getAddress());
            json.put("country_code", locationInfo.getCountryCode());
            json.put("country_name", locationInfo.getCountryName());
            // Accuracy is sent as a whole number.
            json.put("accuracy", Math.round(locationInfo.getLocation().getAccuracy()));
            json.put("altitude", GeoMath.roundDouble(locationInfo.getLocation().getAltitude(), 2, BigDecimal.ROUND_HALF_UP));
            json.put("bearing", GeoMath.roundDouble(locationInfo.getLocation().getBearing(),  1, BigDecimal.ROUND_HALF_UP));
            // Location speed is in metres per second, so 10 m/s becomes 36 km/h.
            json.put("speed", GeoMath.roundDouble(locationInfo.getLocation().getSpeed()* 3.6f, 1, BigDecimal.ROUND_HALF_UP)); // kmh
            // Milliseconds since the epoch.
            json.put("time", currentTime.getTime());
            // With user data the "agid" field is left out; without it, "agid" is included.
            if (addUserData) {
                // User details always come from access group 0, whatever agid is passed.
                OTLManager.AccessGroupSettings userSettings = OTLManager.getInstance().getAccessGroupSettings(0);
                if (userSettings != null) {
                    if (userSettings.getName() != null) {
                        json.put("name", userSettings.getName());
                    }
                    if (userSettings.getEmail() != null) {
                        json.put("email", userSettings.getEmail());
                    }
                    if (userSettings.getPhone() != null) {
                        json.put("phone", userSettings.getPhone());
                    }
                }
            } else {
                json.put("agid", agid);
            }
            // Battery and signal fields are added only for access group 0.
            if (agid == 0) {
                json.put("battery", BatteryUtils.storeBatteryPercentage(context));
                json.put("battery_temp", BatteryUtils.storeBatteryTemp(context));
                json.put("charging", BatteryUtils.storeBatteryCharging(context));
                json.put("usb", BatteryUtils.storeBatteryUsbCharging(context));
                json.put("ac", BatteryUtils.storeBatteryAcCharging(context));

                final String signal = OTLManager.getInstance().getPrefString("PREF_MOBILE_NETWORK_STRENGTH");
                if (signal != null) {
                    try {
                        // The preference is stored as text. A numeric value such as "-85" is sent
                        // as the number -85; anything else is sent as the raw string.
                        json.put("signal", Integer.parseInt(signal));
                    } catch (Exception e) {
                        json.put("signal", signal);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.logError(LOG_TAG, "Error in getWaypointJSONToPostToApi ", e);
        }
        return json;
    }

    /**
     * Posts the given JSONObject to an external server.
     *
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     * @param targetUrl The URL to post the data to
     * @param payloadJson Prepared JSONObject containing the "waypoint" or "waypoints" to send.
     * @param contentType HTTP content type, typically "application/json" for external app
     * @param method HTTP method, typically POST for external app
     */
    public static void sendExternalRequest(Integer agid, Integer serviceId, String targetUrl, JSONObject payloadJson, String contentType, String method, Context context) throws IOException, JSONException {
        LogUtils.logDebug(LOG_TAG, "postRequestToExternalServer: url=" + targetUrl + " contentType=" + contentType + " payload=" + payloadJson);
        HttpURLConnection conn = null;
        boolean sent = false;
        try {
            String dataString = payloadJson.toString();

            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();

            // Only the read timeout is set; connecting uses the platform default.
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            // A null method falls back to POST.
            conn.setRequestMethod(method != null ? method : "POST");

            // ADD USER-AGENT
            addUserAgentHeader(conn);

            // Set Headers for JSON Data
            conn.addRequestProperty("Accept", "application/json");
            // A null or empty content type falls back to "application/json".
            if (contentType != null && contentType.length() > 0) {
                conn.addRequestProperty("Content-type", contentType);
            } else {
                conn.addRequestProperty("Content-type", "application/json");
            }

            LogUtils.logDebug(LOG_TAG, "----- REQUEST EXTERNAL -----");
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST-URL EXTERNAL: " + conn.getURL().toString());
            LogUtils.logDebug(LOG_TAG, "----- WRITING REQUEST -----");
            conn.connect();

            // The body is encoded as UTF-8.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(dataString);
            writer.flush();

            // get response
            LogUtils.logDebug(LOG_TAG, "------ RESPONSE EXTERNAL ------ ");
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST-URL EXTERNAL: " + conn.getURL().toString());
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST CONTENT-ENCODING: " + conn.getContentEncoding() +
                    " CONTENT-TYPE: " + conn.getContentType() +
                    " REQUEST-METHOD: " + conn.getRequestMethod() +
                    " CONTENT_TYPE (header): " + conn.getHeaderField("Content-Type"));
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST-DATA: " + dataString);
            // listen to response Code
            int status = conn.getResponseCode();
            // The external cache is cleared on 200 alone, before the body is read. A later read
            // failure still leaves the cache cleared, while the catch below re-caches only this
            // payload.
            if (status == HttpURLConnection.HTTP_OK) {
                // reset the waypoint caching
                LogUtils.logDebug(LOG_TAG, "Deleted cached Waypoints EXTERNAL because they were send correctly to the server now");
                // An empty string marks the external cache as cleared.
                OTLManager.getInstance().getSettingsStore().storeString("cached_waypoints_external", "");
            }
            LogUtils.logDebug(LOG_TAG, "RESPONSE EXTERNAL code=" + status + " contentType=" + conn.getContentType() + " encoding=" + conn.getContentEncoding() + " length=" + conn.getContentLength() + " message=" + conn.getResponseMessage());
            // Unlike postRequest, a status of 400 or above is only logged and reported here, not
            // thrown. It counts as sent and no waypoints are cached.
            if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream stream = conn.getInputStream();
                String response = "Send. Response Code: " + status + "  Message: " + NetUtils.readStream(stream, "UTF-8");
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, response));
                LogUtils.logDebug(LOG_TAG, "External response: " + response);
                if (stream != null) {
                    stream.close();
                }
            } else {
                LogUtils.logWarning(LOG_TAG, "Response code >= " + HttpURLConnection.HTTP_BAD_REQUEST + "!");
                String response = "Error. Response Code: " + status;
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, response, true));
            }
            // This is reached only after the response was handled. Any exception leaves it false,
            // which drives the disconnect in the finally block.
            sent = true;

        } catch (UnknownHostException e) {
            // The opt methods yield null for a missing key or a value of the wrong type.
            // cacheWaypoints then skips the part that is absent.
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            String errorMessage = "UnknownHostException: " + e.getMessage();
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, errorMessage, true));
            throw e;

        } catch (ConnectException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            String errorMessage = "ConnectException: " + e.getMessage();
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, errorMessage, true));
            throw e;

        } catch (SocketTimeoutException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            String errorMessage = "SocketTimeoutException: " + e.getMessage();
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, errorMessage, true));
            throw e;

        } catch (IOException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            String errorMessage = "IOException: " + e.getMessage();
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, errorMessage, true));
            throw e;

        } finally {
            // the connection is only closed when the request failed
            if (!sent && conn != null) {
                conn.disconnect();
            }
        }

        // Tracked only when no exception escaped the try.
        OTLManager.getInstance().logEvent("track", "tracking_external_server", OTLManager.getInstance().getAccountType(), null);
    }

    /**
     * Sends a prepared JSONObject to the One Touch Location server via a HTTP Post to the given URL.
     *
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     * @param targetUrl The URL to post the data to
     * @param payloadJson Prepared JSONObject containing at least a "waypoint" array.
     * @param contentType HTTP content type, typically "application/json" for external app
     * @param method HTTP method, typically POST for external app
     * @param context Context for reporting errors and caching waypoints if necessary
     * @return the response JSONObject
     */
    public static JSONObject postRequest(Integer agid, Integer serviceId, String targetUrl, JSONObject payloadJson, String contentType, String method, Context context) throws IOException, JSONException {
        LogUtils.logDebug(LOG_TAG, "postRequest: accessGroupId=" + agid + " serviceId=" + serviceId + " url=" + targetUrl + " contentType=" + contentType);
        HttpURLConnection conn = null;
        String dataString = null;
        try {
            dataString = payloadJson.toString();

            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            // Same connection setup as sendExternalRequest, plus the auth headers added below.
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method != null ? method : "POST");

            // ADD USER-AGENT
            addUserAgentHeader(conn);

            // Set Headers for JSON Data
            conn.addRequestProperty("Accept", "application/json");
            if (contentType != null && contentType.length() > 0) {
                conn.addRequestProperty("Content-type", contentType);
            } else {
                conn.addRequestProperty("Content-type", "application/json");
            }

            // ADD AUTH DATA
            addAuthHeaders(context, agid, conn);

            LogUtils.logDebug(LOG_TAG, "----- REQUEST -----");
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST-URL: " + conn.getURL().toString());
            LogUtils.logDebug(LOG_TAG, "----- WRITING REQUEST -----");
            conn.connect();

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(dataString);
            writer.flush();

            // get response
            LogUtils.logDebug(LOG_TAG, "------ RESPONSE ------ ");
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST-URL: " + conn.getURL().toString());
            LogUtils.logDebug(LOG_TAG, "POST-REQUEST CONTENT-ENCODING: " + conn.getContentEncoding() +
                    " CONTENT-TYPE: " + conn.getContentType() +
                    " REQUEST-METHOD: " + conn.getRequestMethod() +
                    " CONTENT_TYPE (header): " + conn.getHeaderField("Content-Type"));
            // listen to response Code
            int status = conn.getResponseCode();
            LogUtils.logDebug(LOG_TAG, "RESPONSE code=" + status + " contentType=" + conn.getContentType() + " encoding=" + conn.getContentEncoding() + " length=" + conn.getContentLength() + " message=" + conn.getResponseMessage());
            // move on if response was ok or error (400 bad request, 401 unauthorized, 403 forbidden ...
            JSONObject responseJson = null;
            boolean hasError = false;
            if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream stream = conn.getInputStream();
                String response = NetUtils.readStream(stream, "UTF-8");
                if (stream != null) {
                    stream.close();
                }
                try {
                    responseJson = new JSONObject(response);
                    LogUtils.logDebug(LOG_TAG, "RESPONSE OK json=" + responseJson);
                    // Check for the error status
                    String responseStatus = responseJson.optString("status");
                    hasError = "error".equals(responseStatus);
                    if (hasError) {
                        Integer serverErrorCode = responseJson.optInt("code");
                        String serverErrorMessage = responseJson.optString("message");
                        LogUtils.logErrorMessage(LOG_TAG, "ServerError errorCode=" + serverErrorCode + " errorMessage=" + serverErrorMessage + " for agid=" + agid);
                    }

                } catch (JSONException e) {
                    String errorMessage = "JSONException on creating JSON from: '" + response + "'";
                    LogUtils.logErrorMessage(LOG_TAG, errorMessage);
                    throw e;
                }
            }
            // The cache is cleared only when all three hold: HTTP 200, the payload carried
            // waypoints, and the body's status was not "error". A 200 with status "error" keeps
            // the cached points.
            if (status == HttpURLConnection.HTTP_OK && (payloadJson.has("waypoint") || payloadJson.has("waypoints")) && !hasError) {
                // reset the waypoint caching
                String prefKey = "cached_waypoints_agid0";
                if (agid == 1) {
                    prefKey = "cached_waypoints_agid1";
                }
                OTLManager.getInstance().getSettingsStore().storeString(prefKey, "");
                LogUtils.logDebug(LOG_TAG, "Deleted cached Waypoints for agid=" + agid + " because they were send correctly to the server now");
            }
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                LogUtils.logWarning(LOG_TAG, "Response code >= " + HttpURLConnection.HTTP_BAD_REQUEST + "!");
                // A 403 resets the stored user settings for this access group before the exception
                // is thrown.
                if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                    LogUtils.logWarning(LOG_TAG, "Got FORBIDDEN " + HttpURLConnection.HTTP_FORBIDDEN +" answer in postRequest() starting resetUserSettings ...");
                    OTLManager.getInstance().resetUserSettingsRemote(agid, serviceId);
                }
                String responseMessage = conn.getResponseMessage();
                // This returns the same status already read above; no second request is made.
                int statusCode = conn.getResponseCode();
                // This IOException is thrown inside the try, so the IOException handler below
                // catches it. A waypoint payload rejected with 400 or above is therefore cached
                // before the exception reaches the caller.
                throw new IOException(responseMessage + " (" + statusCode + ")");
            }
            // On a normal return the status was below 400 and the body parsed as a JSON object, so
            // this is never null. A body with status "error" is still returned; callers check
            // "status" themselves.
            return responseJson;

        } catch (UnknownHostException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            throw e;

        } catch (ConnectException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            throw e;

        } catch (SocketTimeoutException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            throw e;

        } catch (IOException e) {
            if (payloadJson.has("waypoint") || payloadJson.has("waypoints")) {
                cacheWaypoints(payloadJson.optJSONObject("waypoint"), payloadJson.optJSONArray("waypoints"), context, agid, serviceId);
            }
            throw e;

        } finally {
            // Unlike sendExternalRequest, the connection is released on every outcome, including a
            // normal return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the currently active services of every access group to the server.
     * @param context Context to use
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     */
    public static void updateActiveServicesOnServer(Context context, Integer agid, Integer serviceId) {
        try {
            final Map<Integer, List<String>> allServices = OTLManager.getInstance().getActiveServicesByGroup();

            JSONArray activeServices = new JSONArray();
            // A null map still posts an empty "active_services" array.
            if (allServices != null) {
                // one entry per access group
                int i = 0;
                for (Map.Entry<Integer, List<String>> entry : allServices.entrySet()) {
                    JSONObject tmpService = new JSONObject();
                    // join the service ids with commas
                    String serviceIdsString = "";
                    for (String id : entry.getValue()) {
                        serviceIdsString += id + ",";
                    }
                    // Each id gets a trailing comma, and this drops the last one. For example, ids
                    // "a" and "b" give "a,b," and then "a,b".
                    serviceIdsString = serviceIdsString.substring(0, serviceIdsString.length() - 1);
                    tmpService.put("agid", entry.getKey());
                    tmpService.put("services", serviceIdsString);
                    activeServices.put(i, tmpService);
                    i++;
                }
            }

            // Create post data
            JSONObject postDataJson = new JSONObject();
            postDataJson.put("active_services", activeServices);

            JSONObject tmpResponse = postRequest(agid, serviceId, "https://tracker.example/user/ras", postDataJson, "application/json", "POST", context);

            // A response without "status" throws here; like every failure in this method, it is
            // only logged.
            final String status = tmpResponse.getString("status");

            LogUtils.logDebug(LOG_TAG, "updateActiveServicesOnServer status=" + status);
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, "error in updateActiveServicesOnServer ", e);
        }
    }

    /**
     * Caches the given waypoints so they can be re-sent later to the server.
     * Any waypoints cached before for the same access group are replaced.
     *
     * @param waypoint A JSONObject point to be cached and resent later
     * @param waypoints A JSONArray with more than 1 point to be cached and resent later
     * @param context Context to read the messages from
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     */
    public static void cacheWaypoints(JSONObject waypoint, JSONArray waypoints, Context context, final Integer agid, final Integer serviceId) throws JSONException {
        // Only -1 and 1 get their own keys. A null agid or any other value, for example 2, shares
        // the agid0 cache.
        String prefKey = "cached_waypoints_agid0";
        if (agid != null) {
            if (agid == -1) {
                prefKey = "cached_waypoints_external";
            } else if (agid == 1) {
                prefKey = "cached_waypoints_agid1";
            }
        }

        LogUtils.logInfo(LOG_TAG, "Cache waypoints for prefKey=" + prefKey);
        final OTLManager otlManager = OTLManager.getInstance();

        // The array always starts empty, so the write below replaces whatever was cached under
        // this key. Earlier cached points survive only if the caller passed them in again through
        // waypoints.
        JSONArray allWaypointsJSONArray = new JSONArray();
        LogUtils.logDebug(LOG_TAG, "Cache init fresh");

        // Array points are added first and the single waypoint last.
        int newWaypoints = 0;
        if (waypoints != null) {
            for (int i = 0; i < waypoints.length(); i++) {
                allWaypointsJSONArray.put(waypoints.get(i));
                newWaypoints++;
                LogUtils.logDebug(LOG_TAG, "Cache added multiple waypoints on index=" + i + ": " + waypoints.get(i));
            }
        }
        if (waypoint != null) {
            allWaypointsJSONArray.put(waypoint);
            newWaypoints++;
            LogUtils.logDebug(LOG_TAG, "Cache added single waypoint " + waypoint.toString());
        }

        otlManager.getSettingsStore().storeString(prefKey, allWaypointsJSONArray.toString());

        LogUtils.logInfo(LOG_TAG, "Cache waypoints for prefKey=" + prefKey + " saved=" + allWaypointsJSONArray.toString());

        // Every access group except 1 gets the count formatted in. For example, an array of 2 plus
        // a single point gives "3". Group 1 gets a message without the count.
        String successMessage = String.format(context.getString(R.string.service_tracking_agid_0_location_locally_cached), String.valueOf(newWaypoints));
        if (agid == 1) {
            successMessage = context.getString(R.string.service_tracking_agid_1_location_locally_cached);
        }
        ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, successMessage));
        notifyTrackingUiUpdate();
    }

    /**
     * Adds the app's user agent header to the given connection.
     */
    public static void addUserAgentHeader(URLConnection conn) {
        String agent = "One Touch Location " + OTLManager.getInstance().getAccountType() + " (Android " + Build.VERSION.RELEASE  + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
        conn.addRequestProperty("user-agent", agent);
    }

    /**
     * Deletes the waypoints of the given access group on the server.
     *
     * @param context Context to use
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     * @return number of deleted waypoints or -1 if an error did occur
     */
    public static int deleteWaypointsOnServer(Context context, Integer agid, Integer serviceId) {
        try {
            // post data
            JSONObject postDataJson = new JSONObject();
            postDataJson.put("action", TrackingBroadcastReceiver.TrackingAction.delete_waypoints);
            postDataJson.put("agid", agid);

            // fire post request
            JSONObject tmpResponse = postRequest(agid, serviceId, "https://tracker.example/track", postDataJson, "application/json", "POST", context);
            String status = tmpResponse.getString("status");
            String message = tmpResponse.optString("message");

            LogUtils.logDebug(LOG_TAG, "Server response status: " + status + ", message: " + message);
            if ("error".equals(status)) {
                throw new IOException(message);
            }
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_successfully_deleted_waypoints)));
            JSONObject dataJson = tmpResponse.getJSONObject("data");
            int numDeletedWaypoints = dataJson.getInt("num_deleted");
            LogUtils.logDebug(LOG_TAG, "Deleted " + numDeletedWaypoints + " waypoints on server");

            return numDeletedWaypoints;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, context.getString(R.string.service_tracking_agid_0_error_deleting_waypoints, e.getLocalizedMessage()), true));
            return -1;
        } finally {
            // refresh the tracking UI
            notifyTrackingUiUpdate();
        }
    }

    /**
     * Updates OTL user on server with a google play subscription
     *
     * @param context Activity context to use
     * @param token OTL billing purchase token
     * @param time Original purchase time
     * @return true if the user is stored, false if an error occurred
     */
    public static boolean updateSubscriptionOnServer(Context context, String token, long time) {
        try {
            // post data
            JSONObject postDataJson = new JSONObject();
            postDataJson.put("subscription_token", token);
            postDataJson.put("purchase_time", time);

            // fire post request
            String serverUrl = "https://tracker.example/" + "user/updatesubscription";
            // Subscription updates always go out as access group 0 with service id -1.
            JSONObject tmpResponse = postRequest(0, -1, serverUrl, postDataJson, "application/json", "POST", context);
            String status = tmpResponse.getString("status");
            String message = tmpResponse.optString("message");
            LogUtils.logDebug(LOG_TAG, "Server response status: " + status + ", message: " + message);
            LogUtils.logDebug(LOG_TAG, "Updated user data on server");

            // A missing "status" throws above, giving false.
            return !"error".equals(status);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static JSONObject buildMobileUserJson(Context context, JSONArray agidToPasswordMatching, OTLManager.AccessGroupSettings mainUserSettings) {
        final JSONObject json = new JSONObject();
        try {
            json.put("u", OTLManager.getInstance().getMobileUserId());
            // A pending new password takes precedence over the stored one.
            json.put("pw", mainUserSettings.getPasswordNew() != null ? mainUserSettings.getPasswordNew() : mainUserSettings.getPassword());
            // A null list leaves "pw_agids" out of the body.
            if (agidToPasswordMatching != null) {
                json.put("pw_agids", agidToPasswordMatching);
            }
            json.put("locale", Locale.getDefault().toString());
            if (mainUserSettings.getName() != null) {
                json.put("name", mainUserSettings.getName());
            }
            if (mainUserSettings.getEmail() != null) {
                json.put("email", mainUserSettings.getEmail());
            }
            if (mainUserSettings.getPhone() != null) {
                json.put("phone", mainUserSettings.getPhone());
            }
            json.put("var", OTLManager.getInstance().getAccountType());
            json.put("ou", false);
            json.put("mp", "gplay");
            json.put("v", AppVersion.getAppVersion(context));
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, "Error in getMobileUserJSON()", e);
        }
        return json;
    }

    /**
     * Updates OTL user on server and waits on the response to continue
     * The server response triggers resetUserSettings() if forbidden access is given from the server
     *
     * @param context Activity context to use
     * @param isCreateUser true if new user creation should be forced, false if user update should be forced
     * @param agid Access group ID number
     * @param serviceId The service ID for internal use (-1 for external app)
     * @param silent set to true to not produce any ErrorReport message
     * @return true if the user is stored, false if an error occurred
     */
    public static boolean updateUserOnServer(Context context, boolean isCreateUser, Integer agid, Integer serviceId, boolean silent) {
        final OTLManager otlManager = OTLManager.getInstance();
        final String path = isCreateUser ? "user/create" : "user/update";
        try {
            // Get the current settings to send them on
            OTLManager.AccessGroupSettings mainUserSettings = OTLManager.getInstance().getAccessGroupSettings(0);

            if (mainUserSettings == null) {
                LogUtils.logErrorMessage(LOG_TAG, "updateUserOnServer userSettings is null !");
            }
            if (mainUserSettings.getPassword() == null) {
                LogUtils.logErrorMessage(LOG_TAG, "updateUserOnServer user has a null password locally, shouldn't be the case!");
            }

            // Collect the passwords of all access groups
            JSONArray agidToPasswordMatching = OTLManager.getInstance().getAccessGroups();
            JSONArray cleanedAgidToPasswordMatching = new JSONArray();
            if (agidToPasswordMatching != null) {
                for (int i = 0; i < agidToPasswordMatching.length(); i++) {
                    final int accessGroupId = agidToPasswordMatching.getJSONObject(i).getInt("agid");
                    final OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(accessGroupId);
                    JSONObject userPasswordJson = new JSONObject();
                    userPasswordJson.put("agid", accessGroupId);
                    // A pending new password is sent in place of the stored one.
                    userPasswordJson.put("p", accessGroupSettings.getPasswordNew() != null ? accessGroupSettings.getPasswordNew() : accessGroupSettings.getPassword());
                    cleanedAgidToPasswordMatching.put(i, userPasswordJson);
                    LogUtils.logDebug(LOG_TAG, "sending passwordAccessGroups for accessGroupId=" + accessGroupId);
                }
            } else {
                // use the default access groups 0 and 1 if nothing is defined
                JSONObject userPasswordJson = new JSONObject();
                userPasswordJson.put("agid", 0);
                final OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(0);
                userPasswordJson.put("p", accessGroupSettings.getPasswordNew() != null ? accessGroupSettings.getPasswordNew() : accessGroupSettings.getPassword());
                cleanedAgidToPasswordMatching.put(0, userPasswordJson);
                LogUtils.logDebug(LOG_TAG, "init passwordAccessGroups for accessGroupId=0");

                userPasswordJson = new JSONObject();
                userPasswordJson.put("agid", 1);
                final OTLManager.AccessGroupSettings accessGroupSettings1 = OTLManager.getInstance().getAccessGroupSettings(1);
                userPasswordJson.put("p", accessGroupSettings1.getPasswordNew() != null ? accessGroupSettings1.getPasswordNew() : accessGroupSettings1.getPassword());
                cleanedAgidToPasswordMatching.put(1, userPasswordJson);
                LogUtils.logDebug(LOG_TAG, "init passwordAccessGroups for accessGroupId=1");
            }

            // post data
            JSONObject postDataJson = buildMobileUserJson(context, cleanedAgidToPasswordMatching, mainUserSettings);

            try {
                // fire post request
                String serverUrl = "https://tracker.example/" + path;
                JSONObject tmpResponse = postRequest(agid, serviceId, serverUrl, postDataJson, "application/json", "POST", context);
                String status = tmpResponse.getString("status");
                String message = tmpResponse.optString("message");

                // read access_groups from server response
                JSONObject dataJson = tmpResponse.optJSONObject("data");
                if (dataJson != null) {
                    JSONArray accessGroups = dataJson.optJSONArray("agroups");
                    if (accessGroups != null) {
                        LogUtils.logDebug(LOG_TAG, "setAccessGroups " + accessGroups.toString());
                        // Access groups returned by the server are stored under the
                        // "access_groups" preference.
                        otlManager.setPrefJsonArray("access_groups", accessGroups);
                    }
                }

                LogUtils.logDebug(LOG_TAG, "Server response status: " + status + ", message: " + message);
                LogUtils.logDebug(LOG_TAG, "Updated user data on server");
                if (!silent) {
                    ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, !"error".equals(status) ? context.getString(R.string.service_success_saving_data) : message, "error".equals(status)));
                }

                // Any status other than "error" counts as success.
                return !"error".equals(status);
            } catch (IOException e) {
                // failed requests are not reported here
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (!silent) {
                // A null context falls back to the raw exception message.
                String errorMessage = context != null ? context.getString(R.string.service_error_saving_data, e.getLocalizedMessage()) : e.getLocalizedMessage();
                ErrorReporter.getInstance().addEntry(new ErrorReporter.ServiceLogEntry(agid, serviceId, errorMessage, true));
            }
        } finally {
            // refresh the tracking UI
            notifyTrackingUiUpdate();
        }
        return false;
    }

    /**
     * setRequestProperty replaces any earlier value for the same key, so calling this twice does
     * not duplicate headers. A null agid omits the "a" header.
     */
    public static void addAuthHeaders(Context context, Integer agid, URLConnection conn) {
        conn.setRequestProperty("v", AppVersion.getAppVersion(context));
        conn.setRequestProperty("an", "otl-android");
        conn.setRequestProperty("d", "android");
        conn.setRequestProperty("p", "gplay");   // PLATFORM
        if (agid != null) {
            conn.setRequestProperty("a", String.valueOf(agid));
        }
        conn.setRequestProperty("u", OTLManager.getInstance().getMobileUserId());

        // ADD USER PASSWORD (use current access group password if available)
        OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(agid);
        if (accessGroupSettings != null) {
            conn.setRequestProperty("pw", accessGroupSettings.getPassword());
        }
        conn.setRequestProperty("hash", OTLManager.getInstance().getAuthToken());
    }

    /**
     * This map holds the same keys and values as addAuthHeaders. Both must be changed together.
     */
    public static Map<String, String> buildAuthHeaderMap(Context context, Integer agid) {
        Map<String, String> headers = new HashMap<>();
        headers.put("v", AppVersion.getAppVersion(context));
        headers.put("an", "otl-android");
        headers.put("d", "android");
        headers.put("p", "gplay");   // PLATFORM
        if (agid != null) {
            headers.put("a", String.valueOf(agid));
        }
        headers.put("u", OTLManager.getInstance().getMobileUserId());

        // ADD USER PASSWORD (use current access group password if available)
        OTLManager.AccessGroupSettings accessGroupSettings = OTLManager.getInstance().getAccessGroupSettings(agid);
        if (accessGroupSettings != null) {
            headers.put("pw", accessGroupSettings.getPassword());
        }
        headers.put("hash", OTLManager.getInstance().getAuthToken());
        return headers;
    }

    private static void notifyTrackingUiUpdate() {
        // broadcast locally and globally so the tracking UI is refreshed
        Intent trackingIntent = new Intent("com.altetor.onetouchlocation.UPDATE_UI_TRACKING");
        trackingIntent.putExtra("source", "api");
        // The local broadcast reaches receivers in this process. The second send also reaches
        // receivers registered with the system. The OTLManager instance serves as the Context
        // here.
        LocalBroadcastManager.getInstance(OTLManager.getInstance()).sendBroadcast(trackingIntent);
        OTLManager.getInstance().sendBroadcast(trackingIntent);
    }
}

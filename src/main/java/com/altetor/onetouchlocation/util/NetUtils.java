/*
 * Stateless helpers for talking to the server and for keeping the local waypoint caches. The
 * finder URL parameter is built in a chain: getFinderParamsUrlParam reads the "expl_finder_params"
 * preference through OTLManager, finderParamsToJsonArray turns it into key/value objects, and the
 * JSON text is URL-encoded. geocodeCachedWaypoints fills empty addresses in one of three JSON
 * waypoint caches kept in OTLManager's settings store, first from the other two caches and then by
 * reverse geocoding through OTLManager. Both date helpers share the format object held in
 * FlavorConfig.
 */
package com.altetor.onetouchlocation.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.config.FlavorConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetUtils {

    private static final String logTag = NetUtils.class.getSimpleName();

    /**
     * Ids below 1000 are offset by 10 and the rest by 1000: 15 maps to 5 and 1005 also maps to 5,
     * and getTypePrefix tells them apart as "T" and "E".
     */
    public static int toBaseId(int serviceId) {
        int baseId = (serviceId < 1000) ?
                serviceId - 10 :
                serviceId - 1000;

        return baseId;
    }

    /**
     * Uses the same 1000 threshold as toBaseId, so the prefix together with the base id identifies
     * the original service id.
     */
    public static String getTypePrefix(int serviceId) {
        String typePrefix =
                        (serviceId < 1000) ?
                                "T" :
                                "E";

        return typePrefix;
    }


    /**
     * Returns null for a null date or when formatting throws.
     */
    public static String formatIso8601Date(Date date) {
        if (date != null) {
            try {
                return FlavorConfig.ISO8601_DATE_FORMAT.format(date);
            }
            catch (Exception e) {
                Log.e(logTag, "error toStringISO8601FromDate date=" + date + " ex=" + e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * A null context yields true, so callers without a context go ahead as if online; a network
     * that is still connecting also counts as connected.
     */
    public static boolean isInternetConnected(Context context) {
        Log.d(logTag, "Checking internet connection..");

        // without a context the connection is assumed to be available
        boolean connected = true;

        if (context != null) {
            ConnectivityManager connManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connManager.getActiveNetworkInfo();

            connected = (netInfo != null && netInfo.isConnectedOrConnecting());
        }

        return connected;
    }

    public static List<String> parseFinderParams(String finderParams) {

        // Null or empty input returns null rather than an empty list.
        if (finderParams == null || finderParams.length() == 0) {
            Log.w(logTag, "Cannot convertFinderParamsToArray from finderParams=" + finderParams);
            return null;
        }

        List<String> finders = new ArrayList<String> ();

        // StringTokenizer skips empty tokens, so "a,,b" yields two entries.
        StringTokenizer stringTokenizer = new StringTokenizer(finderParams, ",");

        while (stringTokenizer.hasMoreTokens()) {

            JSONObject finderObj = new JSONObject();

            try {
                String token = stringTokenizer.nextToken();

                // Removes every occurrence of the substring, not only a prefix, so
                // "finder_symptom3" becomes "3".
                token = token.replace("finder_symptom", "");

                finders.add(token);

                Log.d(logTag, "added finder " + finderObj);
            }
            catch (Exception e) {
                Log.e(logTag, "Error convertFinderParamsToArray for jasonobject " + finderObj, e);
            }
        }

        return finders;
    }

    public static boolean isNotEmpty(String string) {
        return ((string != null) && (string.length() > 0));
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" if MD5 is unavailable. A null argument throws.
     */
    public static String md5(String pw) {
        String buffer = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(pw.getBytes());
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xFF & digest[i]);
                // Pads single-digit bytes so each byte takes two characters: 0x0A becomes "0a",
                // not "a".
                if (hex.length() == 1)
                    buffer += "0" + hex;
                else
                    buffer += hex;
            }
        } catch (NoSuchAlgorithmException nsae) {
        }

        return buffer;
    }

    /**
     * Null, empty or unparsable input returns null.
     */
    public static Date parseIso8601Date(String dateStr) {
        if (isNotEmpty(dateStr)) {

            try {
                return FlavorConfig.ISO8601_DATE_FORMAT.parse(dateStr);
            } catch (Exception e) {
                Log.e(logTag, "error toDateFromISO8601 dateStr=" + dateStr + " ex=" + e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Any parse failure, a null string included, is logged and returns null.
     */
    public static JSONObject toJsonObject(String jsonStr) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonStr);
        }
        catch (Exception e) {
            Log.e(logTag, "error toJSONObjectFromString str=" + jsonStr + " ex=" + e.getMessage(), e);
        }

        return obj;
    }

    /**
     * Reads the whole stream line by line and rejoins the lines with '\n', so "\r\n" endings come
     * back as '\n' and a non-empty result always ends with '\n'. A null stream gives "". I/O and
     * charset errors propagate after the stream is closed.
     */
    public static final String readStream(
            InputStream isInputStream, String charset)
            throws IOException {
        String strStreamContent = "";
        if (isInputStream != null) {
            BufferedReader bfrInput = null;
            StringBuilder sbInput = null;
            try {
                sbInput = new StringBuilder();
                bfrInput = new BufferedReader(new InputStreamReader(isInputStream,
                        charset));
                String strCurLine = null;
                while ((strCurLine = bfrInput.readLine()) != null) {
                    sbInput.append(strCurLine);
                    sbInput.append('\n');
                }
                strStreamContent = sbInput.toString();
            }
            finally {
                // The caller's stream is closed on every path through the try, so it cannot be
                // read again afterwards.
                isInputStream.close();
            }
        }
        return strStreamContent;
    }

    /**
     * Copies each key of a JSON object into a HashMap, and null or empty input returns null. With
     * checkCurrentValue, only values that are strings parsing to 1 are kept: {"a":"1","b":"0"}
     * gives {a="1"}.
     */
    public static Map<String, Object> jsonToMap(JSONObject kvMapAsJSON, boolean checkCurrentValue) {
        if (kvMapAsJSON == null || kvMapAsJSON.length() == 0) {
            Log.w(logTag, "Cannot convertKVFromJSONToMap from kvMapAsJSON=" + kvMapAsJSON);

            return null;
        }

        Map<String,Object> returnMap = new HashMap<String,Object>(kvMapAsJSON.length());

        Iterator<String> iter = kvMapAsJSON.keys();
        while (iter.hasNext()) {

            String key = null;

            try {

                key = iter.next();

                Object value = kvMapAsJSON.get(key);

                if (checkCurrentValue) {
                    // A non-string value fails this cast and a non-numeric string fails to parse;
                    // either way the catch logs it and leaves the key out.
                    Integer kvValInteger = Integer.valueOf((String) value);

                    if (1 == kvValInteger) {
                        Log.d(logTag, "Extracting: " + key + "=" + value);

                        returnMap.put(key, value);
                    }
                    else {
                        Log.w(logTag, "Ignoring: " + key + "=" + value);
                    }
                }
                else {
                    Log.d(logTag, "Extracting: " + key + "=" + value);
                    returnMap.put(key, value);
                }
            }
            catch (Exception ex) {
                Log.e(logTag, "Error extracting key=" + key, ex);
            }
        }

        return returnMap;
    }

    /**
     * Turns "finder_a,finder_b" into [{"key":"finder_a","value":1},{"key":"finder_b","value":1}],
     * or with purgeFinders into keys "a" and "b". Null or empty input returns null.
     */
    public static JSONArray finderParamsToJsonArray(String finderParams, boolean purgeFinders) {

        if (finderParams == null || finderParams.length() == 0) {
            Log.w(logTag, "Cannot convertFinderParamsToJSONArray from finderParams=" + finderParams);
            return null;
        }

        StringTokenizer stringTokenizer = new StringTokenizer(finderParams, ",");

        JSONArray jsonArray = new JSONArray();
        int index = 0;

        while (stringTokenizer.hasMoreTokens()) {

            JSONObject jsonObject = new JSONObject();

            try {
                String jsonToken = stringTokenizer.nextToken();

                if (purgeFinders) {
                    // Strips every occurrence of "finder_" in the token, not only a leading one.
                    jsonObject.put("key", jsonToken.replace("finder_", ""));
                }
                else {
                    jsonObject.put("key", jsonToken);
                }

                jsonObject.put("value", 1); // all matching params

                jsonArray.put(index, jsonObject);

                Log.d(logTag, "added finderParam " + jsonObject);
            }
            catch (Exception e) {
                Log.e(logTag, "Error convertFinderParamsToJSONArray for jsonObject " + jsonObject, e);
            }

            index++;
        }

        return jsonArray;
    }

    /**
     * Returns "&f=" followed by the URL-encoded JSON array, or null when the preference is unset
     * or empty. The leading "&" means the result goes after an existing query string.
     */
    public static String getFinderParamsUrlParam(boolean purgeFinders)  {

        String finderParams = OTLManager.getInstance().getPrefString("expl_finder_params");

        if (finderParams == null || finderParams.length() <= 0) {
            finderParams = null;
        }
        else {
            JSONArray finderParamsJson =
                    NetUtils.finderParamsToJsonArray(finderParams, purgeFinders);
            if (finderParamsJson != null) {
                String finderParams2Server = finderParamsJson.toString();

                Log.d(logTag, "finderParams 2server =" + finderParams2Server);

                try {
                    finderParams2Server = URLEncoder.encode(finderParamsJson.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(logTag, "Cannot encode finders for URL ", e);
                }

                String finderParamsUrlParam =  "&f=" + finderParams2Server;

                return finderParamsUrlParam;
            }
        }

        return null;
    }

    /**
     * Adds the o parameter with the right separator: "a/b" becomes "a/b?o=" plus the value, and
     * "a/b?x=1" becomes "a/b?x=1&o=" plus the value. A null URL returns null.
     */
    public static String appendOptionParam(String url) {

        if (url == null) {
            return null;
        }

        if (url.contains("?")) {
            url += "&";
        }
        else {
            url += "?";
        }

        url += "o=" + OriginParam.getValue();

        return url;
    }


    /**
     * For each waypoint in the cache under cacheKey whose address is empty, copies address,
     * country_code and country_name from a waypoint with the same lat and lon in one of the other
     * two caches. Failing that, and only when online, it reverse-geocodes the coordinates. The
     * cache is written back only if some waypoint changed, and any exception drops the whole pass
     * without saving.
     */
    public static void geocodeCachedWaypoints(Context context, String cacheKey) {

        try {

            Log.d(logTag, "geocodeWaypointsInCacheFromOtherCacheOrWithGoogleGeocode for cachePrefKey=" + cacheKey);

            String waypointCache = OTLManager.getInstance().getSettingsStore().getString(cacheKey);
            if (waypointCache == null || waypointCache.length() == 0) {
                return;
            }

            boolean atLeastOneCachedWaypointUpdated = false;
            boolean currentAddressUpdated = false;

            JSONArray cachedWaypoints = new JSONArray(waypointCache);

            for (int i=0;i<cachedWaypoints.length();i++) {
                // Reset for each waypoint, so a match for one waypoint does not stop the lookups
                // for the next.
                currentAddressUpdated = false;

                JSONObject currentCachedWaypoint = cachedWaypoints.getJSONObject(i);
                String address = currentCachedWaypoint.getString("address");
                if (address.length() == 0) {

                    Location locationInWaypoint = new Location("dummyLocation");
                    locationInWaypoint.setLatitude(currentCachedWaypoint.getDouble("lat"));
                    locationInWaypoint.setLongitude(currentCachedWaypoint.getDouble("lon"));

                    List<String> cachePrefsToQuery = new ArrayList<String>(2);
                    // Each of the three known caches is searched in the other two; any other key
                    // leaves the list empty and goes straight to geocoding.
                    if ("cached_waypoints_agid0".equals(cacheKey)) {
                        cachePrefsToQuery.add("cached_waypoints_agid1");
                        cachePrefsToQuery.add("cached_waypoints_external");
                    }
                    else if ("cached_waypoints_agid1".equals(cacheKey)) {
                        cachePrefsToQuery.add("cached_waypoints_agid0");
                        cachePrefsToQuery.add("cached_waypoints_external");
                    }
                    else if ("cached_waypoints_external".equals(cacheKey)) {
                        cachePrefsToQuery.add("cached_waypoints_agid0");
                        cachePrefsToQuery.add("cached_waypoints_agid1");
                    }

                    for (String anotherCacheKey : cachePrefsToQuery) {
                        if (currentAddressUpdated) {
                            break;
                        }

                        String anotherWaypointCacheStr = OTLManager.getInstance().getSettingsStore().getString(anotherCacheKey);
                        if (anotherWaypointCacheStr == null || anotherWaypointCacheStr.length() == 0) {
                            continue;
                        }

                        JSONArray anotherCacheWaypoints = new JSONArray(anotherWaypointCacheStr);
                        for (int x=0;x<anotherCacheWaypoints.length();x++) {
                            JSONObject anotherWaypoint = anotherCacheWaypoints.getJSONObject(x);

                            // The coordinates must be exactly equal as doubles, and a match whose
                            // address is empty is passed over.
                            if (anotherWaypoint.getDouble("lat") == currentCachedWaypoint.getDouble("lat") &&
                                    anotherWaypoint.getDouble("lon") == currentCachedWaypoint.getDouble("lon") &&
                                    anotherWaypoint.getString("address").length() > 0) {

                                currentCachedWaypoint.put("address", anotherWaypoint.getString("address"));
                                currentCachedWaypoint.put("country_code", anotherWaypoint.getString("country_code"));
                                currentCachedWaypoint.put("country_name", anotherWaypoint.getString("country_name"));

                                currentAddressUpdated = true;
                                atLeastOneCachedWaypointUpdated = true;

                                Log.i(logTag, "Geocoded: no! found address in other cache with same lng/lat waypoint=" + currentCachedWaypoint +
                                        " other=" + anotherWaypoint);

                                // The first match wins, and the outer loop then stops as well
                                // through currentAddressUpdated.
                                break;
                            }
                        }
                    }

                    if (!currentAddressUpdated) {
                        if (!isInternetConnected(context)) {
                            Log.d(logTag, "Geocode cache - currently no internet connection...");
                            // An offline waypoint stays empty and is tried again on a later call,
                            // while the later waypoints are still checked against the other
                            // caches.
                            continue;
                        }

                        // Slots 0, 1 and 2 of the result are stored as address, country_code and
                        // country_name.
                        String[] geocodedAddress = OTLManager.getInstance().geocodeAddress(locationInWaypoint, "\n", context, false);

                        currentCachedWaypoint.put("address", geocodedAddress[0]);
                        currentCachedWaypoint.put("country_code", geocodedAddress[1]);
                        currentCachedWaypoint.put("country_name", geocodedAddress[2]);

                        atLeastOneCachedWaypointUpdated = true;

                        Log.d(logTag, "Geocoded address field in waypoint: " + geocodedAddress[0] + " " + geocodedAddress[1] + " " + geocodedAddress[2]);
                    }
                }
            }

            if (atLeastOneCachedWaypointUpdated) {
                OTLManager.getInstance().getSettingsStore().storeString(cacheKey, cachedWaypoints.toString());
            }
        }
        catch (Exception ex) {
            Log.e(logTag, "Error in geocodeWaypointsInCacheFromOtherCacheOrWithGoogleGeocode " + ex.getMessage(), ex);
        }

    }

}

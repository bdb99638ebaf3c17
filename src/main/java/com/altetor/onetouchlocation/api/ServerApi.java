/*
 * Server calls, each sent through ApiClient.execute with an anonymous ResponseHandler.
 * fetchNearestCase gets its URL from OTLManager, parses a Case and adds the distance from the
 * saved location. checkForUpdate queries an update-check endpoint and builds an UpdateCheck from
 * the nested data object. Both parsers catch their own exceptions and return null instead, so when
 * data is missing or malformed the listener gets onResult with a null object, not onError.
 */
package com.altetor.onetouchlocation.api;

import android.location.Location;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.model.UpdateCheck;
import com.altetor.onetouchlocation.config.FlavorConfig;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.Date;

import org.json.JSONObject;

public class ServerApi extends ApiClient
{
    private static final String logTag = ServerApi.class.getSimpleName();

    public ServerApi()
    {
    }

    /**
     * The id is stored on the returned Case, and OTLManager builds the endpoint URL from it.
     */
    public void fetchNearestCase(final Integer id, ResultListener<Case> listener)
    {
        String url = OTLManager.getInstance().getNearestContentUrl(id);
        execute(url, new ResponseHandler<Case>(listener)
        {
            @Override
            protected Case parse(ApiMessage msg)
            {
                Case nearestCase = null;
                // An empty body gives null data, and therefore a null Case.
                if (msg != null && msg.getData() != null)
                {
                    try
                    {
                        JSONObject data = msg.getData();
                        LogUtils.logDebug(logTag, "Got nearest case json=" + data);
                        nearestCase = new Case(id);
                        nearestCase.setFoundDate(new Date());
                        // page, kvMap, severity, lat and lng are required. Any missing one throws,
                        // and the catch below discards the whole Case.
                        nearestCase.setPage(data.getInt("page"));

                        String json = data.getString("kvMap");
                        LogUtils.logDebug(logTag, "kvMap=" + json);
                        // kvMap arrives as a JSON string and is converted by
                        // NetUtils.toJsonObject.
                        nearestCase.setKvMap(NetUtils.toJsonObject(data.optString("kvMap")));
                        nearestCase.setSeverity(data.getInt("severity"));
                        nearestCase.setLat(data.getDouble("lat"));
                        nearestCase.setLng(data.getDouble("lng"));

                        String tsLocationUpdate = data.optString("timestampLocationUpdate");
                        String tsStart = data.optString("timestampStart");
                        String tsLastUpdate = data.optString("timestampLastUpdate");

                        // An absent value, an empty value or the text null is skipped, leaving
                        // that date unset. Text that FlavorConfig.dateFormat cannot parse throws
                        // and drops the Case.
                        if (tsLocationUpdate.length() > 0 && !"null".equals(tsLocationUpdate))
                        {
                            nearestCase.setLocationUpdate(FlavorConfig.dateFormat.parse(tsLocationUpdate));
                        }
                        if (tsStart.length() > 0 && !"null".equals(tsStart))
                        {
                            nearestCase.setStart(FlavorConfig.dateFormat.parse(tsStart));
                        }
                        if (tsLastUpdate.length() > 0 && !"null".equals(tsLastUpdate))
                        {
                            nearestCase.setLastUpdate(FlavorConfig.dateFormat.parse(tsLastUpdate));
                        }

                        // Location.distanceBetween writes the distance in meters into results[0];
                        // one element is enough for that.
                        float[] results = new float[1];
                        // getSavedLocation must return a non-null Location, or the exception is
                        // caught below and the Case is dropped.
                        double fromLat = OTLManager.getInstance().getSavedLocation().getLatitude();
                        double fromLng = OTLManager.getInstance().getSavedLocation().getLongitude();
                        double toLat = nearestCase.getLat();
                        double toLng = nearestCase.getLng();
                        Location.distanceBetween(fromLat, fromLng, toLat, toLng, results);
                        float distanceMeters = results[0];
                        LogUtils.logDebug(logTag, "Distance to nearest: " + Math.round(distanceMeters) + "m");

                        // Rounded to whole meters: for example, 1234.6 becomes 1235.
                        nearestCase.setDistance(Math.round(distanceMeters));
                        nearestCase.setMyLat(fromLat);
                        nearestCase.setMyLng(fromLng);
                        LogUtils.logDebug(logTag, "got new case " + nearestCase);
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(logTag, "Error parsing nearest content " + e.getMessage(), e);
                        // Any failure above yields null, so the listener receives onResult with
                        // null and not onError.
                        nearestCase = null;
                    }
                }
                return nearestCase;
            }
        });
    }

    public void checkForUpdate(String version, ResultListener<UpdateCheck> listener)
    {
        // The version is appended without urlEncode, so it must already be safe in a query string.
        String url = "https://app.example/updatecheck?v=" + version + "&d=android&mp=gplay";
        execute(url, new ResponseHandler<UpdateCheck>(listener)
        {
            @Override
            protected UpdateCheck parse(ApiMessage msg)
            {
                UpdateCheck result = null;
                if (msg != null && msg.getData() != null)
                {
                    try
                    {
                        // Parse json
                        JSONObject data = msg.getData().optJSONObject("data");
                        if (data != null)
                        {
                            result = UpdateCheck.fromJson(data);
                        }
                        else
                        {
                            // A response without that object is logged, and null is returned.
                            LogUtils.logErrorMessage(logTag, "cannot find a data in " + msg.getData());
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError(logTag, "Error parsing updatecheck " + e.getMessage(), e);
                    }
                }
                return result;
            }
        });
    }
}

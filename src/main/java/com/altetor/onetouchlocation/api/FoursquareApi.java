/*
 * Searches the Foursquare venue API. searchVenues builds a venues/search GET URL and sends it
 * through ApiClient.execute with an anonymous ResponseHandler, whose parse turns the response's
 * venues array into Venue objects sorted by distance. The listener receives that list on the main
 * thread, or an ApiException when the request, the JSON or the parsing fails. A search is placed
 * either by a place name in near or by the lat/lng pair, with distance sent as the radius.
 */
package com.altetor.onetouchlocation.api;

import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareApi extends ApiClient
{
    private static final String logTag = FoursquareApi.class.getSimpleName();

    public FoursquareApi()
    {
    }

    /**
     * When near is non-null, lat and lng are ignored; otherwise they are appended as ll=lat,lng,
     * for example ll=52.5,13.4. At most limit results are requested.
     */
    private void executeSearch(String query, double lat, double lng, String near, int distance, ResultListener<ArrayList<Venue>> listener)
    {
        String clientId = "YOUR_FOURSQUARE_CLIENT_ID";
        String clientSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";
        String apiVersion = "20140312";
        String intent = "browse";
        int limit = 10;

        StringBuilder sb = new StringBuilder("");
        sb.append("https://api.foursquare.com/v2/venues/search?");
        sb.append("&intent=").append(intent);
        sb.append("&query=").append(urlEncode(query));
        if (near != null)
        {
            sb.append("&near=").append(urlEncode(near));
        }
        else
        {
            sb.append("&ll=").append(lat).append(",").append(lng);
        }
        sb.append("&radius=").append(distance);
        sb.append("&limit=").append(limit);
        sb.append("&v=").append(apiVersion);
        sb.append("&client_id=").append(clientId);
        sb.append("&client_secret=").append(clientSecret);
        String url = sb.toString();
        execute(url, new ResponseHandler<ArrayList<Venue>>(listener)
        {
            @Override
            protected ArrayList<Venue> parse(ApiMessage msg) throws JSONException
            {
                ArrayList<Venue> foundVenues = new ArrayList<Venue>();
                // Every venue from one response gets the same searchDate.
                Date searchDate = new Date();
                // Parse json
                JSONObject data = msg.getData();
                // getJSONObject throws a JSONException when response is missing, and null data
                // from an empty body throws a NullPointerException. ResponseHandler reports both
                // as PARSE_EXCEPTION.
                JSONObject response = data.getJSONObject("response");

                JSONArray venues = response.optJSONArray("venues");
                if (venues != null)
                {
                    for (int i = 0; i < venues.length(); i++)
                    {
                        JSONObject place = (JSONObject) venues.get(i);

                        Venue venue = new Venue();
                        // The venue is added before its fields are filled. A missing id or name
                        // throws and aborts the whole parse, so no partial list reaches the
                        // listener.
                        foundVenues.add(venue);
                        venue.setExtId(place.getString("id"));
                        venue.setName(place.getString("name"));
                        venue.setSource("Foursquare");
                        venue.setDate(searchDate);
                        JSONObject location = place.optJSONObject("location");
                        // Without a location object, lat, lng and distance stay 0, so such a venue
                        // sorts first.
                        if (location != null)
                        {
                            venue.setLat(location.getDouble("lat"));
                            venue.setLng(location.getDouble("lng"));
                            // A missing distance defaults to 1000, so the venue sorts as if that
                            // far away.
                            venue.setDistance(location.optInt("distance", 1000));
                            // Missing address parts become empty strings, which formatAddress
                            // skips.
                            venue.setStreet(location.optString("address", ""));
                            venue.setPostalCode(location.optString("postalCode", ""));
                            venue.setCity(location.optString("city", ""));
                            venue.setState(location.optString("state", ""));
                            venue.setCountry(location.optString("country", ""));
                        }
                        JSONArray categories = place.optJSONArray("categories");
                        if (categories != null && categories.length() > 0)
                        {
                            // Only the first category's name is kept.
                            JSONObject category = (JSONObject) categories.get(0);
                            venue.setCategory(category.getString("name"));
                        }
                        JSONObject contact = place.optJSONObject("contact");
                        if (contact != null)
                        {
                            // optString gives an empty string when formattedPhone is absent.
                            venue.setPhone(contact.optString("formattedPhone"));
                        }
                    }
                }
                else
                {
                    // If meta is also missing, getJSONObject throws, and the empty result becomes
                    // a parse error.
                    LogUtils.logWarning(logTag, "No venues! " + data.getJSONObject("meta"));
                }

                // Sorts ascending by distance through Venue.compareTo. Collections.sort is stable,
                // so venues at equal distance keep the server's order.
                Collections.sort(foundVenues);

                return foundVenues;
            }
        });
    }

    /**
     * Delegates unchanged to executeSearch and returns before the result arrives.
     */
    public void searchVenues(String query, double lat, double lng, String near, int distance, ResultListener<ArrayList<Venue>> listener)
    {
            executeSearch(query, lat, lng, near, distance, listener);
    }
}

// Stand-in for the Foursquare venue search at api.foursquare.com, written from the app's call in FoursquareApi:
// GET /v2/venues/search with query, ll (lat,lng) or near, radius (m) and limit. It answers the venues of its data
// file whose name or a category name holds the query (ignoring case) and that lie within the radius of the point,
// nearest first, each with location.distance (m) added, as {"meta":{"code":200},"response":{"venues":[...]}}.
// The data file (JSON) is the file set on `dataFile`, else the one named by -Dstandin.foursquare.data; it is read
// on every request. Its shape: {"venues":[{"id","name","location":{"lat","lng","address","postalCode","city",
// "state","country"},"categories":[{"name"}],"contact":{"formattedPhone"}}], "near":{"<place name>":{"lat","lng"}}}.
// Without a file there are no venues; a `near` name not in "near" answers 400 failed_geocode, as Foursquare does.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FoursquareServer implements HttpHandler {

    /** The venues file; null takes the file named by the system property standin.foursquare.data. */
    public volatile File dataFile;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v2/venues/search")) {
            StandInServer.respond(exchange, 404, meta(404, "endpoint_error", "unknown path").toString());
            return;
        }
        try {
            Map<String, String> query = query(exchange);
            JSONObject data = readData(dataFile, "standin.foursquare.data");
            double[] point = point(query, data);
            if (point == null) {
                String error = query.containsKey("near") ? "failed_geocode" : "param_error";
                StandInServer.respond(exchange, 400, meta(400, error, "no point to search around").toString());
                return;
            }
            String term = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius")) : 100000;
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;

            List<JSONObject> found = new ArrayList<>();
            JSONArray venues = data.optJSONArray("venues");
            for (int i = 0; venues != null && i < venues.length(); i++) {
                JSONObject venue = new JSONObject(venues.getJSONObject(i).toString());
                JSONObject location = venue.getJSONObject("location");
                long distance = Math.round(distance(point[0], point[1],
                        location.getDouble("lat"), location.getDouble("lng")));
                if (distance <= radius && matches(venue, term)) {
                    location.put("distance", distance);
                    found.add(venue);
                }
            }
            found.sort(Comparator.comparingLong(v -> v.optJSONObject("location").optLong("distance")));
            JSONArray answer = new JSONArray();
            for (int i = 0; i < found.size() && i < limit; i++) {
                answer.put(found.get(i));
            }
            StandInServer.respond(exchange, 200,
                    meta(200, null, null).put("response", new JSONObject().put("venues", answer)).toString());
        } catch (JSONException | NumberFormatException e) {
            StandInServer.respond(exchange, 400, meta(400, "param_error", String.valueOf(e.getMessage())).toString());
        }
    }

    /** The point of `ll`, else the named place of `near` in the data file, else null. */
    private static double[] point(Map<String, String> query, JSONObject data) throws JSONException {
        if (query.containsKey("ll")) {
            String[] ll = query.get("ll").split(",");
            return new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        JSONObject places = data.optJSONObject("near");
        JSONObject place = places == null || !query.containsKey("near") ? null : places.optJSONObject(query.get("near"));
        return place == null ? null : new double[] {place.getDouble("lat"), place.getDouble("lng")};
    }

    /** An empty term matches every venue, else the name or a category name must hold it. */
    private static boolean matches(JSONObject venue, String term) throws JSONException {
        if (venue.getString("name").toLowerCase(Locale.ROOT).contains(term)) {
            return true;
        }
        JSONArray categories = venue.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            if (categories.getJSONObject(i).optString("name").toLowerCase(Locale.ROOT).contains(term)) {
                return true;
            }
        }
        return false;
    }

    /** The request's query parameters, decoded (a later repeat of a name wins). */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The JSON object in the given file, else in the file named by the system property, else an empty one. */
    static JSONObject readData(File file, String property) throws IOException, JSONException {
        if (file == null && System.getProperty(property) != null) {
            file = new File(System.getProperty(property));
        }
        return file == null ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Great-circle distance in metres (mean earth radius). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JSONObject meta(int code, String errorType, String detail) {
        try {
            JSONObject meta = new JSONObject().put("code", code);
            if (errorType != null) {
                meta.put("errorType", errorType).put("errorDetail", detail);
            }
            return new JSONObject().put("meta", meta).put("response", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

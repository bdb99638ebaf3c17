// Stand-in for the nearest-case page at service.example, written from the app's call in OTLManager.getNearestContentUrl
// and ServerApi.fetchNearestCase: GET /content/nearest with u, a, lat, lng, r (m), f (finders, a JSON array of
// {"key":"symptomN","value":1}) and o. It answers the stored case nearest to lat/lng within r whose kvMap holds
// every finder key with the finder's value, as {"page","kvMap" (a JSON text),"severity","lat","lng",
// "timestampLocationUpdate","timestampStart","timestampLastUpdate"}; no such case (or no lat/lng/r) answers null.
// u, a and o are not checked. The data file (JSON) is the file set on `dataFile`, else the one named by
// -Dstandin.cases.data; it is read on every request. Its shape: {"cases":[{"page":1,"kvMap":{"symptom1":"1"},
// "severity":3,"lat":..,"lng":..,"timestampLocationUpdate":"yyyy-MM-dd HH:mm:ss" (UTC),...}]}.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class NearestCaseServer implements HttpHandler {

    /** The cases file; null takes the file named by the system property standin.cases.data. */
    public volatile File dataFile;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/content/nearest")) {
            StandInServer.respond(exchange, 404, "{\"status\":\"error\",\"message\":\"unknown path\"}");
            return;
        }
        try {
            Map<String, String> query = FoursquareServer.query(exchange);
            JSONArray cases = FoursquareServer.readData(dataFile, "standin.cases.data").optJSONArray("cases");
            JSONArray finders = query.containsKey("f") ? new JSONArray(query.get("f")) : new JSONArray();
            JSONObject nearest = null;
            double nearestDistance = 0;
            if (query.containsKey("lat") && query.containsKey("lng") && query.containsKey("r")) {
                double lat = Double.parseDouble(query.get("lat"));
                double lng = Double.parseDouble(query.get("lng"));
                double radius = Double.parseDouble(query.get("r"));
                for (int i = 0; cases != null && i < cases.length(); i++) {
                    JSONObject stored = cases.getJSONObject(i);
                    double distance = FoursquareServer.distance(lat, lng, stored.getDouble("lat"), stored.getDouble("lng"));
                    if (distance <= radius && matches(stored, finders) && (nearest == null || distance < nearestDistance)) {
                        nearest = stored;
                        nearestDistance = distance;
                    }
                }
            }
            if (nearest == null) {
                StandInServer.respond(exchange, 200, "null");
                return;
            }
            JSONObject answer = new JSONObject(nearest.toString());
            answer.put("kvMap", nearest.get("kvMap").toString());
            StandInServer.respond(exchange, 200, answer.toString());
        } catch (JSONException | NumberFormatException e) {
            StandInServer.respond(exchange, 400, "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** Every finder's key must be in the case's kvMap with the finder's value (1 matches "1"). */
    private static boolean matches(JSONObject stored, JSONArray finders) throws JSONException {
        JSONObject kvMap = stored.get("kvMap") instanceof JSONObject ? stored.getJSONObject("kvMap")
                : new JSONObject(stored.getString("kvMap"));
        for (int i = 0; i < finders.length(); i++) {
            JSONObject finder = finders.getJSONObject(i);
            if (!String.valueOf(finder.get("value")).equals(kvMap.optString(finder.getString("key"), null))) {
                return false;
            }
        }
        return true;
    }
}

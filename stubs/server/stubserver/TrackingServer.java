// Stand-in for the tracking server at tracker.example / tracking.example, written from the app's calls in
// TrackingServerApi: user/create, user/update, user/ras, track (add_waypoint, add_waypoints, delete_waypoints) and
// user/updatesubscription. Users live in memory; every call but user/create must carry the u/pw/a headers of a
// stored user and group, or (as the older tracking receiver sends it) a stored user's mobileuser_id, app_id and
// hash in the body, else it answers 403. Every answer is a JSON object with "status".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingServer implements HttpHandler {

    /** The per-group service settings the server hands out: tracking and explore interval (s), explore radius (m). */
    static final int TRACKING_INTERVAL_SEC = 1800, EXPLORE_INTERVAL_SEC = 600, EXPLORE_RADIUS_M = 500;

    public static class User {
        public final Map<Integer, String> passwords = new HashMap<>();
        public final Map<Integer, List<JSONObject>> waypoints = new HashMap<>();
        public String name, email, phone, subscriptionToken, variant;
        public JSONArray activeServices;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();

    /** The salt of the older tracking receiver's body hash: md5(mobileuser_id + app_id + salt). */
    static final String HASH_SALT = "YOUR_HASH_SALT";

    /** While set, every call is answered 503, as by a server that is down. */
    public volatile boolean down;

    /** The waypoints stored for the user and group (empty when none). */
    public synchronized List<JSONObject> waypoints(String userId, int agid) {
        User user = users.get(userId);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.waypoints.getOrDefault(agid, new ArrayList<>()));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (down) {
            StandInServer.respond(exchange, 503, error("down"));
            return;
        }
        try {
            JSONObject body = new JSONObject(StandInServer.body(exchange));
            if (path.equals("/user/create")) {
                User user = new User();
                // a create for a stored user keeps its track
                User stored = users.get(body.getString("u"));
                if (stored != null) {
                    user.waypoints.putAll(stored.waypoints);
                }
                saveUser(user, body);
                users.put(body.getString("u"), user);
                StandInServer.respond(exchange, 200, ok("user created").put("data", agroups(user)).toString());
                return;
            }
            User user = authenticate(exchange, body);
            if (user == null) {
                StandInServer.respond(exchange, 403, error("forbidden"));
                return;
            }
            JSONObject answer;
            switch (path) {
                case "/user/update":
                    saveUser(user, body);
                    answer = ok("user updated").put("data", agroups(user));
                    break;
                case "/user/ras":
                    user.activeServices = body.optJSONArray("active_services");
                    answer = ok("active services stored");
                    break;
                case "/user/updatesubscription":
                    user.subscriptionToken = body.getString("subscription_token");
                    answer = ok("subscription stored");
                    break;
                case "/track":
                    answer = track(user, agid(exchange), body);
                    break;
                default:
                    StandInServer.respond(exchange, 404, error("unknown path " + path));
                    return;
            }
            StandInServer.respond(exchange, 200, answer.toString());
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, error(e.getMessage()));
        }
    }

    private JSONObject track(User user, int agid, JSONObject body) throws JSONException {
        String action = body.getString("action");
        List<JSONObject> stored = user.waypoints.computeIfAbsent(body.optInt("agid", agid), k -> new ArrayList<>());
        switch (action) {
            case "add_waypoint":
                stored.add(body.getJSONObject("waypoint"));
                return ok("waypoint added");
            case "add_waypoints":
                JSONArray list = body.getJSONArray("waypoints");
                for (int i = 0; i < list.length(); i++) {
                    stored.add(list.getJSONObject(i));
                }
                return ok(list.length() + " waypoints added");
            case "delete_waypoints":
                int deleted = stored.size();
                stored.clear();
                return ok("waypoints deleted").put("data", new JSONObject().put("num_deleted", deleted));
            default:
                return new JSONObject(error("unknown action " + action));
        }
    }

    /**
     * The user whose stored password of group `a` (group 0 without one) matches the `pw` header, or without
     * headers the stored `mobileuser_id` of the body whose `hash` is md5(mobileuser_id + app_id + salt), else null.
     */
    private User authenticate(HttpExchange exchange, JSONObject body) {
        String userId = exchange.getRequestHeaders().getFirst("u");
        if (userId == null && body.has("mobileuser_id")) {
            String bodyUserId = body.optString("mobileuser_id");
            String hash = md5(bodyUserId + body.optString("app_id") + HASH_SALT);
            return hash.equals(body.optString("hash")) ? users.get(bodyUserId) : null;
        }
        User user = userId == null ? null : users.get(userId);
        String password = exchange.getRequestHeaders().getFirst("pw");
        if (user == null || password == null || !password.equals(user.passwords.get(agid(exchange)))) {
            return null;
        }
        return user;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int agid(HttpExchange exchange) {
        String a = exchange.getRequestHeaders().getFirst("a");
        return a == null ? 0 : Integer.parseInt(a);
    }

    private static void saveUser(User user, JSONObject body) throws JSONException {
        JSONArray groups = body.optJSONArray("pw_agids");
        if (groups == null) {
            user.passwords.put(0, body.getString("pw"));
        } else {
            for (int i = 0; i < groups.length(); i++) {
                user.passwords.put(groups.getJSONObject(i).getInt("agid"), groups.getJSONObject(i).getString("p"));
            }
        }
        user.name = body.optString("name", user.name);
        user.email = body.optString("email", user.email);
        user.phone = body.optString("phone", user.phone);
        user.variant = body.optString("var", user.variant);
    }

    private static JSONObject agroups(User user) throws JSONException {
        JSONArray groups = new JSONArray();
        for (int agid : user.passwords.keySet()) {
            groups.put(new JSONObject().put("agid", agid).put("sti", TRACKING_INTERVAL_SEC)
                    .put("sei", EXPLORE_INTERVAL_SEC).put("ser", EXPLORE_RADIUS_M));
        }
        return new JSONObject().put("agroups", groups);
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "ok").put("message", message);
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the user's own server of the Tracking tab's "external server" option (ext_server_url), at
// https://localhost/...: it keeps each request's path with query and body, and answers 200.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExternalServer implements HttpHandler {

    /** "path?query body" of each request, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI() + " " + StandInServer.body(exchange));
        StandInServer.respond(exchange, 200, "{\"status\":\"ok\"}");
    }
}

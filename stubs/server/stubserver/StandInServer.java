// Stand-in for the app's servers (tracking, external, Foursquare and nearest-case hosts, one handler each):
// one HTTPS server on this machine. The run points those host names at 127.0.0.1 with the hosts file beside
// this file (-Djdk.net.hosts.file) and trusts the self-signed certificate that the build makes (pom.xml,
// -Djavax.net.ssl.trustStore).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final String STORE_PASSWORD = "standin";

    private static StandInServer running;

    private final HttpsServer server;
    public final TrackingServer tracking = new TrackingServer();
    public final ExternalServer external = new ExternalServer();
    public final FoursquareServer foursquare = new FoursquareServer();
    public final NearestCaseServer nearestCase = new NearestCaseServer();

    /** Stops this server; kept in the system properties, which all of Robolectric's sandboxes share. */
    private final AutoCloseable stopper;

    /**
     * Starts the server on port 443 (or -Dstandin.port) and returns it. Each Robolectric sandbox loads this class
     * anew, so a server that another sandbox started is stopped first: the port serves the calling sandbox.
     */
    public static synchronized StandInServer start() throws Exception {
        Object current = System.getProperties().get(StandInServer.class.getName());
        if (running == null || current != running.stopper) {
            if (current instanceof AutoCloseable) {
                ((AutoCloseable) current).close();
            }
            running = new StandInServer(Integer.getInteger("standin.port", 443));
            System.getProperties().put(StandInServer.class.getName(), running.stopper);
        }
        return running;
    }

    private StandInServer(int port) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::dispatch);
        server.start();
        stopper = () -> server.stop(0);
    }

    /** The key store named by javax.net.ssl.trustStore, which the build makes with the JDK's keytool. */
    private static KeyStore keyStore() throws Exception {
        File file = new File(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"));
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler;
        switch (host) {
            case "tracker.example":
            case "tracking.example":
                handler = tracking;
                break;
            case "localhost":
                handler = external;
                break;
            case "api.foursquare.com":
                handler = foursquare;
                break;
            case "service.example":
                handler = nearestCase;
                break;
            default:
                handler = e -> respond(e, 404, "{\"status\":\"error\",\"message\":\"unknown host\"}");
        }
        try {
            handler.handle(exchange);
        } finally {
            exchange.close();
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the telemetry server and the crash-report server, which can't be had here.
// It takes POSTed JSON on the two paths that the app's URLs name, keeps each body, prints it and
// answers 200. Run it by itself with: java stubs/standins/standins/HttpServerStandIn.java [port]
package standins;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpServerStandIn {
    public static final String TELEMETRY_PATH = "/api/obd/telemetry";
    public static final String CRASH_PATH = "/api/obd/crash";

    public final List<String> telemetry = new CopyOnWriteArrayList<>();
    public final List<String> crashes = new CopyOnWriteArrayList<>();
    /** The status code to answer with; 200 unless the run sets another. */
    public volatile int status = 200;
    private final HttpServer server;

    public HttpServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(TELEMETRY_PATH, exchange -> take(exchange, telemetry));
        server.createContext(CRASH_PATH, exchange -> take(exchange, crashes));
        server.start();
    }

    private void take(com.sun.net.httpserver.HttpExchange exchange, List<String> bodies) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        System.out.println("POST " + exchange.getRequestURI() + " -> " + status + "\n" + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The base URL, such as http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HttpServerStandIn standIn = new HttpServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening on " + standIn.url() + TELEMETRY_PATH + " and " + standIn.url() + CRASH_PATH);
    }
}

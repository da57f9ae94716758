// A stand-in for the cluster manager's REST API, not the real server: GET answers what PUT or
// POST stored under a path, and only admin/admin is let in.
package manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ManagerStub {

    public static final String CLUSTER = "/api/v10/clusters/Cluster%201";
    public static final Map<String, byte[]> STORE = new ConcurrentHashMap<>(Map.of(
            CLUSTER + "/services", "{\"items\":[{\"name\":\"hdfs\",\"type\":\"HDFS\"},{\"name\":\"flume\",\"type\":\"FLUME\"}]}".getBytes(),
            CLUSTER + "/services/flume/roles", "{\"items\":[{\"name\":\"flume-AGENT-1\",\"type\":\"AGENT\"}]}".getBytes()));

    public static HttpServer start(final int port) throws IOException {
        String login = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v10", exchange -> {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/$", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean admin = login.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (admin && !exchange.getRequestMethod().equals("GET")) {
                // Any non-GET from admin is stored under its path and its body is echoed back, so
                // a POST to a command path is only recorded here, not run as the real manager
                // would.
                STORE.put(path, body);
            }
            int status = admin ? STORE.containsKey(path) ? 200 : 404 : 401;
            body = status == 200 ? STORE.get(path) : new byte[0];
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7180);
    }
}

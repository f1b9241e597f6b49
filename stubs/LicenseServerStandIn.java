/*
 * A stand-in for the vendor's licence API and on-site floating licence server,
 * for trying the library locally without the real servers.
 *
 * It grants nothing: it answers liveness only (any GET ending in /ping, and
 * GET /floating/health), and refuses every other request with HTTP 403 and an
 * ErrorResponse body (status, code, message). Each request line is printed.
 *
 * Run (Java 17+, no dependencies):  java stubs/LicenseServerStandIn.java 8080
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class LicenseServerStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServerStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Licence server stand-in listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            System.out.println(method + " " + path + (query == null ? "" : "?" + query));
            System.out.flush();
            try (InputStream in = ex.getRequestBody()) {
                in.readAllBytes();
            }
            if (method.equals("GET") && path.endsWith("/ping")) {
                send(ex, 200, "application/json", "{\"message\":\"pong\"}");
            } else if (method.equals("GET") && path.equals("/floating/health")) {
                send(ex, 200, "text/plain", "OK");
            } else {
                String message = "stand-in refuses " + method + " " + path;
                send(ex, 403, "application/json", "{\"status\":403,\"code\":\"license_refused\",\"message\":\""
                        + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

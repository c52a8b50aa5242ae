// Stand-in for the Lorrovia forms server, which can't be had here. It serves the JSON files of its
// data folder: GET /forms/<id> answers forms/<id>.json (404 when there is none) and GET /campaigns
// answers campaigns.json, the active campaigns. Run: java stubs/FormsServer.java [port] [data folder]
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FormsServer {
    public static final int DEFAULT_PORT = 8321;

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.equals("/campaigns") ? data.resolve("campaigns.json")
                    : path.startsWith("/forms/") ? data.resolve("forms").resolve(path.substring(7) + ".json") : null;
            boolean found = exchange.getRequestMethod().equals("GET") && file != null && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"not found\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath();
        start(port, data);
        System.out.println("Forms server on http://localhost:" + port + "/ serving " + data);
    }
}

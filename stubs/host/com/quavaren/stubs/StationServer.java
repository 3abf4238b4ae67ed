package com.quavaren.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.regex.Pattern;

/**
 * Stand-in for the station's web server: serves the files under stubs/www on localhost:8089, the
 * address that the app's configuration names.
 */
public class StationServer {

    public static final int PORT = 8089;

    private static HttpServer _server;

    public static synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        Path root = Paths.get("stubs", "www").toAbsolutePath();
        _server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        // The schedule keeps its shows' dates as {dayN}, N days from today, so that a show is on air now.
        _server.createContext("/schedule.xml", exchange -> {
            String schedule = new String(Files.readAllBytes(root.resolve("schedule.xml")), StandardCharsets.UTF_8);
            byte[] body = Pattern.compile("\\{day(\\d+)}").matcher(schedule)
                    .replaceAll(day -> LocalDate.now().plusDays(Integer.parseInt(day.group(1))).toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        _server.start();
    }

    /**
     * Takes the server down, as when the station cannot be reached.
     */
    public static synchronized void stop() {
        _server.stop(0);
        _server = null;
    }
}

/*
 * Reloads its pages on each start and keeps them, the posts received and the batch count in static
 * state. handle sends a picture path straight to a file, decodes a form body that may be gzipped,
 * and passes a batch to answerBatch, which calls answer for each entry, or passes any other
 * request to answer directly.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Facebook's Graph API server, at https://graph.localhost:8443 (the app's "domain"
 * setting is localhost:8443; the JVM's hosts file, stubs/hosts, maps graph.localhost here). From
 * the pages of stubs/graph/pages.json it answers the batches the Facebook SDK sends (a page's name
 * and can_post, its posts newest first up to "limit"), records posts to a page's feed made with a
 * user token where the page allows them, and serves the authors' pictures. Its certificate is made
 * with keytool at start, and the host (this JVM) trusts it.
 */
public class GraphServer {

    public static final int PORT = 8443;

    /** The posts received, as "handle: message". */
    public static final List<String> received = new ArrayList<>();
    /** How many batches were answered. */
    public static int batches;

    private static HttpsServer _server;
    private static JSONObject _pages;

    /**
     * Starts the server once, and each time restores its pages and forgets what it received.
     */
    public static synchronized void start() throws Exception {
        _pages = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "graph", "pages.json")), StandardCharsets.UTF_8));
        received.clear();
        batches = 0;
        if (_server != null) {
            return;
        }
        SSLContext context = makeSslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        _server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(context));
        _server.createContext("/", GraphServer::handle);
        _server.start();
    }

    private static SSLContext makeSslContext() throws Exception {
        Path store = Files.createTempDirectory("graph").resolve("graph.p12");
        char[] password = "graph-stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "graph", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=graph.localhost",
                "-ext", "SAN=dns:graph.localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            // Any path that ends in /picture gets the same PNG with status 200, whereas the Graph
            // API by default answers a picture request with a redirect to the image.
            if (path.endsWith("/picture")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs", "www", "images", "empty.png")));
                return;
            }
            // Outside batches, parameters come only from the request body; the Graph API also
            // reads them from the URL's query string, which this stub ignores.
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            Map<String, String> form = parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (form.containsKey("batch")) {
                body = answerBatch(new JSONArray(form.get("batch"))).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject answer = answer(exchange.getRequestMethod(), path, form);
                status = answer.has("error") ? 400 : 200;
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException ex) {
            status = 500;
            body = ex.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, "application/json", body);
    }

    private static synchronized JSONArray answerBatch(JSONArray batch) throws JSONException {
        batches++;
        JSONArray answers = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject request = batch.getJSONObject(i);
            String[] url = request.getString("relative_url").split("\\?", 2);
            JSONObject answer = answer(request.optString("method", "GET"), url[0], parseQuery(url.length > 1 ? url[1] : ""));
            // Each batch answer carries only code and body, whereas the Graph API's batch answers
            // also carry a headers list.
            answers.put(new JSONObject().put("code", answer.has("error") ? 400 : 200).put("body", answer.toString()));
        }
        return answers;
    }

    /**
     * Answers GET /vX/{handle}, GET /vX/{handle}/posts and POST /vX/{handle}/feed.
     */
    private static synchronized JSONObject answer(String method, String path, Map<String, String> parameters) throws JSONException {
        String[] parts = path.replaceFirst("^/*v[0-9.]+/+", "").split("/");
        JSONObject page = _pages.optJSONObject(parts[0]);
        if (page == null) {
            return error(803, "Some of the aliases you requested do not exist: " + parts[0]);
        }
        if (parts.length == 1 && "GET".equals(method)) {
            JSONObject answer = new JSONObject().put("id", page.getString("id"));
            for (String field : parameters.getOrDefault("fields", "").split(",")) {
                if (page.has(field) && !field.equals("posts")) {
                    answer.put(field, page.get(field));
                }
            }
            return answer;
        }
        JSONArray posts = page.getJSONArray("posts");
        if (parts.length == 2 && parts[1].equals("posts") && "GET".equals(method)) {
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < posts.length(); i++) {
                sorted.add(posts.getJSONObject(i).put("id", page.getString("id") + "_" + i));
            }
            sorted.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
            int limit = Integer.parseInt(parameters.getOrDefault("limit", "25"));
            JSONArray data = new JSONArray();
            for (JSONObject post : sorted.subList(0, Math.min(limit, sorted.size()))) {
                // Every stored field of a post is returned, and from, likes and comments are
                // always added. The Graph API returns only default fields unless others are named
                // in fields, and gives like and comment summaries only when they are asked for.
                data.put(new JSONObject(post.toString())
                        .put("from", new JSONObject().put("id", page.getString("id")).put("name", page.getString("name")))
                        .put("likes", summary(post.optInt("likes")))
                        .put("comments", summary(post.optInt("comments"))));
            }
            return new JSONObject().put("data", data);
        }
        if (parts.length == 2 && parts[1].equals("feed") && "POST".equals(method)) {
            String token = parameters.getOrDefault("access_token", "");
            if (token.isEmpty() || token.contains("|")) {
                return error(200, "A user access token is required to post");
            }
            if (!page.getBoolean("can_post")) {
                return error(200, "This page does not allow posts");
            }
            received.add(parts[0] + ": " + parameters.get("message"));
            return new JSONObject().put("id", page.getString("id") + "_feed" + received.size());
        }
        return error(100, "Unsupported " + method + " request: " + path);
    }

    private static JSONObject summary(int count) throws JSONException {
        return new JSONObject().put("data", new JSONArray()).put("summary", new JSONObject().put("total_count", count));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Keeps its accounts in a static list that register, socialLogin and the HTTP handler share under
 * the class lock. handle decodes the query string, and answer checks the API key before anything
 * else. It then looks the account up by regToken when one is given, and otherwise by loginID,
 * ignoring case. A method it does not know gets status 404 with no body.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account (sign-in) service that GigyaClient calls, on localhost:8095, the
 * address the app's configuration names. It answers accounts.login, accounts.getAccountInfo,
 * accounts.finalizeRegistration and accounts.resetPassword from accounts of its own, with the
 * service's error codes. register and socialLogin stand for the service's own pages (its
 * registration page and a social provider's sign-in page), which the app does not show.
 */
public class AccountServer {

    public static final int PORT = 8095;
    /** The site's API key, as the app's configuration names it. */
    public static final String API_KEY = "3_cedarfm983";

    public static class Account {
        public final String uid = UUID.randomUUID().toString().replace("-", "");
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public boolean verified;
        public String regToken;
    }

    private static final List<Account> _accounts = new ArrayList<>();
    /** The addresses the password reset e-mails went to. */
    public static final List<String> _sentResetEmails = new CopyOnWriteArrayList<>();
    private static HttpServer _server;

    public static synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        _server.createContext("/", AccountServer::handle);
        _server.start();
    }

    /**
     * A verified account with an e-mail address and password, as the registration page makes it.
     */
    public static synchronized Account register(String email, String password, String firstName, String lastName) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        account.verified = true;
        _accounts.add(account);
        return account;
    }

    /**
     * A social provider's sign-in: an account pending registration, and the regToken the app gets.
     */
    public static synchronized String socialLogin(String firstName, String lastName, String email, boolean verified) {
        Account account = register(email, null, firstName, lastName);
        account.verified = verified;
        account.regToken = UUID.randomUUID().toString();
        return account.regToken;
    }

    private static Account find(String loginID, String regToken) {
        for (Account account : _accounts) {
            if (regToken != null ? regToken.equals(account.regToken) : loginID != null && loginID.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Only the query string is read. The real service also takes parameters from a POST form
        // body, which this stub ignores, so a request that sends them there has no apiKey and gets
        // error 400093.
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String method = exchange.getRequestURI().getPath().substring(1);
        JSONObject answer;
        try {
            answer = answer(method, query);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The service's answer to a method, always with HTTP status 200: errorCode 0 or the error's code
     * and message; null for a method it does not have.
     */
    private static synchronized JSONObject answer(String method, Map<String, String> query) throws JSONException {
        if (!API_KEY.equals(query.get("apiKey"))) {
            return error(400093, "Invalid ApiKey parameter");
        }
        String loginID = query.get("loginID");
        String regToken = query.get("regToken");
        Account account = find(loginID, regToken);
        switch (method) {
            case "accounts.login":
                if (loginID == null || query.get("password") == null) {
                    return error(400002, "Missing required parameter");
                }
                if (account == null || !query.get("password").equals(account.password)) {
                    return error(403042, "Invalid LoginID");
                }
                return account.verified ? accountInfo(account) : error(206002, "Account Pending Verification");
            case "accounts.resetPassword":
                if (account == null) {
                    return error(403047, "Login ID does not exist");
                }
                _sentResetEmails.add(account.email);
                return error(0, null);
            case "accounts.getAccountInfo":
                return account == null ? error(400006, "Invalid parameter value") : accountInfo(account);
            case "accounts.finalizeRegistration":
                if (account == null) {
                    return error(400006, "Invalid parameter value");
                }
                if (account.email == null) {
                    return error(206001, "Account Pending Registration").put("regToken", regToken);
                }
                return account.verified ? accountInfo(account) : error(206002, "Account Pending Verification").put("regToken", regToken);
            default:
                return null;
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMessage", message)
                .put("statusCode", code == 0 ? 200 : code / 1000).put("time", System.currentTimeMillis());
    }

    private static JSONObject accountInfo(Account account) throws JSONException {
        JSONObject profile = new JSONObject().put("firstName", account.firstName).put("lastName", account.lastName);
        if (account.email != null) {
            profile.put("email", account.email);
        }
        return error(0, null).put("UID", account.uid).put("isVerified", account.verified).put("profile", profile);
    }
}

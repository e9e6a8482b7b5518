/*
 * Stand-in for the purchase API server that InAppPurchaseManager talks to: the billing and
 * sign-in service that hands out the product configuration, validates store purchases into a
 * receipt and keeps legacy-access accounts. That service can't be reached here, so this is a small
 * loopback HTTP server (the JDK's com.sun.net.httpserver) speaking the same JSON.
 *
 * It starts "unpaid" and refuses: no configuration (404), no valid purchase (receipts come back
 * empty), no account (sign-in refused with "Invalid email or password"). Only a test's own calls
 * give it a configuration, a valid purchase token or an account. Sign-up creates an account and
 * deletion with the right password removes it.
 *
 * Endpoints (all need an "Authorization: Basic ..." header, or they answer 401):
 *   GET  /configuration           -> 200 Configuration JSON | 404
 *   POST /receipts                {"purchases": [Purchase]} -> 200 {"purchases": [the valid ones]}
 *   POST /legacy-access/sign-in   {"email", "password"} -> 200 {"email"} | 401
 *   POST /legacy-access/sign-up   {"email", "password", "claim": {"type", "token"}} -> 200 {"email"} | 400 | 409
 *   POST /legacy-access/deletion  {"email", "password"} -> 200 {} | 401
 * Errors answer {"message": "..."}.
 */
package com.zenvavo.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ApiStubServer {
    /** The system property the app reads its API host from. */
    public static final String HOST_PROPERTY = "zenvavo.api.host";
    public static final String INVALID_CREDENTIALS = "Invalid email or password";

    private static final Map<String, String> accounts = new HashMap<>();
    /** Valid purchase tokens; a subscription has its expiration and auto-renew state. */
    private static final Map<String, JSONObject> purchases = new HashMap<>();
    private static HttpServer server;
    private static String configuration;

    private ApiStubServer() {
    }

    /**
     * Starts the server on an ephemeral loopback port, once, and points the app at it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ApiStubServer::handle);
        server.start();
        System.setProperty(HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(HOST_PROPERTY);
        }
        reset();
    }

    /** Back to the default: no configuration, no valid purchase, no account. */
    public static synchronized void reset() {
        accounts.clear();
        purchases.clear();
        configuration = null;
    }

    public static synchronized void addAccount(String email, String password) {
        accounts.put(email, password);
    }

    /** The configuration JSON to answer, or null for none. */
    public static synchronized void setConfiguration(String json) {
        configuration = json;
    }

    /** Makes a one-time purchase token valid. */
    public static synchronized void addPurchase(String token) {
        purchases.put(token, new JSONObject());
    }

    /** Makes a subscription purchase token valid until the given time. */
    public static synchronized void addSubscription(String token, long expirationDate, boolean autoRenew) {
        purchases.put(token, new JSONObject(Map.of("expirationDate", expirationDate, "autoRenew", autoRenew)));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;

        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = (body.isEmpty() ? new JSONObject() : new JSONObject(body));

            synchronized (ApiStubServer.class) {
                if (authorization == null || !authorization.startsWith("Basic ")) {
                    status = 401;
                    answer = message("Unauthorized");
                } else if (route.equals("GET /configuration")) {
                    status = (configuration != null ? 200 : 404);
                    answer = (configuration != null ? new JSONObject(configuration) : message("No configuration"));
                } else if (route.equals("POST /receipts")) {
                    answer = receipt(request.getJSONArray("purchases"));
                } else if (route.equals("POST /legacy-access/sign-in")) {
                    status = (isSignedIn(request) ? 200 : 401);
                    answer = (status == 200 ? account(request) : message(INVALID_CREDENTIALS));
                } else if (route.equals("POST /legacy-access/sign-up")) {
                    status = signUp(request);
                    answer = (status == 200 ? account(request)
                            : message(status == 409 ? "An account already exists for this email" : "Invalid sign-up"));
                } else if (route.equals("POST /legacy-access/deletion")) {
                    boolean isDeleted = (isSignedIn(request) && accounts.remove(request.getString("email")) != null);
                    status = (isDeleted ? 200 : 401);
                    answer = (isDeleted ? new JSONObject() : message(INVALID_CREDENTIALS));
                } else {
                    status = 404;
                    answer = message("Not found");
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = message(String.valueOf(e.getMessage()));
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    /** The purchases whose token is valid for their type, subscriptions with their expiration. */
    private static JSONObject receipt(JSONArray requested) throws Exception {
        JSONArray valid = new JSONArray();

        for (int i = 0; i < requested.length(); i++) {
            JSONObject purchase = requested.getJSONObject(i);
            JSONObject known = purchases.get(purchase.getString("token"));
            boolean isSubscription = purchase.getString("purchaseType").equals("subscription");

            if (known != null && known.has("expirationDate") == isSubscription) {
                if (isSubscription) {
                    purchase.put("expirationDate", known.getLong("expirationDate"));
                    purchase.put("autoRenew", known.getBoolean("autoRenew"));
                }
                valid.put(purchase);
            }
        }

        return new JSONObject().put("purchases", valid);
    }

    private static boolean isSignedIn(JSONObject request) throws Exception {
        String password = accounts.get(request.getString("email"));
        return (password != null && password.equals(request.getString("password")));
    }

    /**
     * 200 once created; 409 when the email is taken; 400 for a blank email or password or a bad
     * claim. A legacy in-app purchase claim needs a valid one-time purchase token.
     */
    private static int signUp(JSONObject request) throws Exception {
        String email = request.getString("email");
        String password = request.getString("password");
        JSONObject claim = request.getJSONObject("claim");
        String type = claim.getString("type");
        JSONObject purchase = purchases.get(claim.optString("token"));
        boolean isValidClaim = type.equals("LegacyInstall")
                || (type.equals("LegacyInAppPurchase") && purchase != null && !purchase.has("expirationDate"));

        if (email.isBlank() || password.isBlank() || !isValidClaim) {
            return 400;
        }
        if (accounts.containsKey(email)) {
            return 409;
        }

        accounts.put(email, password);
        return 200;
    }

    private static JSONObject account(JSONObject request) throws Exception {
        return new JSONObject(Map.of("email", request.getString("email")));
    }

    private static JSONObject message(String message) {
        return new JSONObject(Map.of("message", message));
    }
}

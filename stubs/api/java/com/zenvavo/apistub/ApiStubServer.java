/*
 * Stand-in for the purchase API server that InAppPurchaseManager talks to: the billing and
 * sign-in service that hands out the product configuration, validates store purchases into a
 * receipt and keeps legacy-access accounts. That service can't be reached here, so this is a small
 * loopback HTTP server (the JDK's com.sun.net.httpserver) speaking the same JSON. It also serves
 * the welcome settings of the welcome pages' site.
 *
 * It starts "unpaid" and refuses: no configuration and no welcome settings (404), no valid
 * purchase (receipts come back empty), no account (sign-in refused with "Invalid email or
 * password"), no sign-up. Only a test's own calls give it a configuration, welcome settings, a
 * valid purchase token, an account or a legacy install that may sign up. Sign-up creates an
 * account and deletion with the right password removes it.
 *
 *   GET  /welcome/settings.json   -> 200 welcome settings JSON | 404
 * Other endpoints (all need an "Authorization: Basic ..." header, or they answer 401):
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
import com.zenvavo.util.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ApiStubServer {
    public static final String INVALID_CREDENTIALS = "Invalid email or password";
    /** The path of welcome_base_url formatted with welcome_settings_page. */
    private static final String WELCOME_SETTINGS_PATH = "/welcome/settings.json";

    private static final Map<String, String> accounts = new HashMap<>();
    /** Valid purchase tokens; a subscription has its expiration and auto-renew state. */
    private static final Map<String, JSONObject> purchases = new HashMap<>();
    /** Emails that may sign up with a legacy-install claim. */
    private static final Set<String> legacyInstalls = new HashSet<>();
    private static HttpServer server;
    private static String configuration;
    private static String welcomeSettings;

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
        System.setProperty(RequestQueue.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(RequestQueue.HOST_PROPERTY);
        }
        reset();
    }

    /** Back to the default: no configuration or welcome settings, no valid purchase, no account. */
    public static synchronized void reset() {
        accounts.clear();
        purchases.clear();
        legacyInstalls.clear();
        configuration = null;
        welcomeSettings = null;
    }

    public static synchronized void addAccount(String email, String password) {
        accounts.put(email, password);
    }

    /** The configuration JSON to answer, or null for none. */
    public static synchronized void setConfiguration(String json) {
        configuration = json;
    }

    /** The welcome settings JSON to answer, or null for none. */
    public static synchronized void setWelcomeSettings(String json) {
        welcomeSettings = json;
    }

    /** Lets the email sign up with a legacy-install claim. */
    public static synchronized void addLegacyInstall(String email) {
        legacyInstalls.add(email);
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
                if (route.equals("GET " + WELCOME_SETTINGS_PATH)) {
                    status = (welcomeSettings != null ? 200 : 404);
                    answer = (welcomeSettings != null ? new JSONObject(welcomeSettings) : message("No welcome settings"));
                } else if (authorization == null || !authorization.startsWith("Basic ")) {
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
     * claim. A legacy-install claim needs the email added as a legacy install, a legacy in-app
     * purchase claim a valid one-time purchase token.
     */
    private static int signUp(JSONObject request) throws Exception {
        String email = request.getString("email");
        String password = request.getString("password");
        JSONObject claim = request.getJSONObject("claim");
        String type = claim.getString("type");
        JSONObject purchase = purchases.get(claim.optString("token"));
        boolean isValidClaim = (type.equals("LegacyInstall") && legacyInstalls.contains(email))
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

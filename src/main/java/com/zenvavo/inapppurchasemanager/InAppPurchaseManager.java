/*
 * Runs every purchase flow through one object per application context: store connection, product
 * lookup, payment, receipt validation against the API, acknowledgement and legacy-access calls.
 * Store operations first pass through connect, which queues callers in pendingConnections until a
 * single connection attempt finishes. API operations all go through send, which builds an
 * authenticated Volley request, and then deliver, which parses the answer. Purchases made in the
 * store arrive in onPurchasesUpdated and are handed to the PurchaseListener for validation. The
 * environment field picks the API host for each request.
 */
package com.zenvavo.inapppurchasemanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.util.Util;
import com.zenvavo.util.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the store (the billing library) and the purchase API. The store sells and lists products;
 * the API hands out the configuration, turns store purchases into a validated {@link Receipt} and
 * keeps legacy-access accounts.
 * <p />
 * API requests use HTTP basic auth with R.string.api_username and R.string.api_password and JSON
 * bodies. A failed request whose body is {"message": "..."} fails with that message. Every
 * callback runs on the main thread.
 */
public class InAppPurchaseManager {
    /**
     * 15 seconds: the first and, with no retries, the only timeout of each API request.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Written only inside the synchronized getInstance.
     */
    private static InAppPurchaseManager instance;

    private final Context context;
    private final BillingClient billingClient;
    /**
     * Callbacks waiting on the connection attempt in progress; the list is non-empty while an
     * attempt runs, and finishConnecting empties it before any of them runs.
     */
    private final List<RequestCompletionListener> pendingConnections = new ArrayList<>();
    /**
     * Production unless setEnvironment switches it; getHost reads it at each send, so a change
     * affects only later requests.
     */
    private Const.Environment environment = Const.Environment.Production;
    /**
     * May be null, and then purchase updates and validation results are dropped.
     */
    private PurchaseListener purchaseListener;

    private InAppPurchaseManager(Context context) {
        this.context = context;
        // The store delivers purchase updates to onPurchasesUpdated; enablePendingPurchases lets
        // purchases that are not yet paid arrive in the PENDING state.
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
    }

    /**
     * One manager per application context, so one per process.
     */
    public static synchronized InAppPurchaseManager getInstance(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();

        // A different application context replaces the instance, and with it the old billing
        // client and its pending connections.
        if (instance == null || instance.context != applicationContext) {
            instance = new InAppPurchaseManager(applicationContext);
        }

        return instance;
    }

    public void setEnvironment(@NonNull Const.Environment environment) {
        this.environment = environment;
    }

    /**
     * The listener gets the store's purchase updates and every receipt validation result.
     */
    public void setPurchaseListener(@Nullable PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    //region API
    //------------------------------------------------------------------------------------------------

    /**
     * GET /configuration. A failure (the API answers 404 when it has none) gives a null
     * configuration and the error.
     */
    public void requestConfiguration(@NonNull ConfigurationRequestCompletionListener callback) {
        // Configuration::fromJson parses the answer, and a parse failure also arrives as the
        // error.
        send(Request.Method.GET, "/configuration", null, Configuration::fromJson, callback::onComplete);
    }

    /**
     * Validates all the user's purchased store products, subscriptions and one-time products, and
     * reports the receipt, or the first error, to the purchase listener.
     */
    public void requestReceiptValidation() {
        // A LinkedHashMap keeps the query order, so the API receives purchases type by type in the
        // order of Const.PurchaseType.values().
        Map<Purchase, Const.PurchaseType> storePurchases = new LinkedHashMap<>();

        // Three steps, each started from the previous one's callback: connect, query every
        // purchase type, then send the purchases to the API.
        connect(connectionError -> {
            if (connectionError != null) {
                completeReceiptValidation(null, connectionError);
                return;
            }

            queryStorePurchases(0, storePurchases, queryError -> {
                if (queryError != null) {
                    completeReceiptValidation(null, queryError);
                } else {
                    validateStorePurchases(storePurchases);
                }
            });
        });
    }

    /**
     * Validates one store purchase of the given product together with the purchases of the stored
     * receipt, so that the receipt answered holds the current state of the user's purchases.
     */
    public void requestPurchaseValidation(@NonNull Product product, @NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener callback) {
        // The type comes from the product the caller names, not from the purchase, and only this
        // purchase can later be acknowledged.
        Map<Purchase, Const.PurchaseType> storePurchases = Collections.singletonMap(purchase, product.getPurchaseType());
        JSONArray purchases;

        try {
            purchases = toApiPurchases(storePurchases);
            // Stored purchases are appended after the new one; a stored receipt that can't be read
            // adds none rather than failing.
            JSONArray storedPurchases = getStoredReceiptPurchases();

            for (int i = 0; i < storedPurchases.length(); i++) {
                purchases.put(storedPurchases.get(i));
            }
        } catch (JSONException e) {
            callback.onComplete(null, e);
            return;
        }

        // This path answers the caller's callback, not the purchase listener as
        // requestReceiptValidation does.
        validatePurchases(purchases, storePurchases, callback);
    }

    /**
     * POST /legacy-access/sign-in {"email", "password"}.
     */
    public void requestApplicationLegacyAccessSignIn(@NonNull String username, @NonNull String password, @NonNull ApplicationLegacyAccessRequestCompletionListener callback) {
        // The username goes into the JSON under the key email.
        send(Request.Method.POST, "/legacy-access/sign-in", credentials(username, password), ApplicationLegacyAccess::fromJson, callback::onComplete);
    }

    /**
     * POST /legacy-access/sign-up {"email", "password", "claim"}: creates the account.
     */
    public void requestApplicationLegacyAccessSignUp(@NonNull String username, @NonNull String password, @NonNull ApplicationLegacyAccessClaim claim, @NonNull ApplicationLegacyAccessRequestCompletionListener callback) {
        JSONObject body;

        try {
            // credentials builds a new object on each call, so adding the claim to it changes
            // nothing shared.
            body = credentials(username, password).put("claim", claim.toJson());
        } catch (JSONException e) {
            callback.onComplete(null, e);
            return;
        }

        send(Request.Method.POST, "/legacy-access/sign-up", body, ApplicationLegacyAccess::fromJson, callback::onComplete);
    }

    /**
     * POST /legacy-access/deletion {"email", "password"}: deletes the account.
     */
    public void requestApplicationLegacyAccessDeletion(@NonNull String username, @NonNull String password, @NonNull RequestCompletionListener callback) {
        // The answer carries nothing used: the parser gives null and only the error reaches the
        // callback, where null means the deletion succeeded.
        send(Request.Method.POST, "/legacy-access/deletion", credentials(username, password), json -> null, (Object result, Exception error) -> callback.onComplete(error));
    }

    /**
     * POST /receipts {"purchases": [Purchase]} answers the receipt of the purchases the API
     * accepts. Each accepted store purchase is then acknowledged, as the store requires.
     */
    private void validatePurchases(JSONArray purchases, Map<Purchase, Const.PurchaseType> storePurchases, PurchaseValidationRequestCompletionListener callback) {
        JSONObject body;

        try {
            body = new JSONObject().put("purchases", purchases);
        } catch (JSONException e) {
            callback.onComplete(null, e);
            return;
        }

        // Acknowledgement starts before the callback runs and is not awaited, so the callback
        // never learns whether it succeeded.
        send(Request.Method.POST, "/receipts", body, Receipt::fromJson, (Receipt receipt, Exception error) -> {
            if (receipt != null) {
                acknowledgeValidated(receipt, storePurchases);
            }

            callback.onComplete(receipt, error);
        });
    }

    private void validateStorePurchases(Map<Purchase, Const.PurchaseType> storePurchases) {
        try {
            // Results go to completeReceiptValidation, so the purchase listener gets the receipt
            // or the error.
            validatePurchases(toApiPurchases(storePurchases), storePurchases, this::completeReceiptValidation);
        } catch (JSONException e) {
            completeReceiptValidation(null, e);
        }
    }

    /**
     * One API purchase for each product of each store purchase.
     */
    private static JSONArray toApiPurchases(Map<Purchase, Const.PurchaseType> storePurchases) throws JSONException {
        // Example: one store purchase holding two products gives two API purchases that share its
        // token, time and type.
        JSONArray purchases = new JSONArray();

        for (Map.Entry<Purchase, Const.PurchaseType> entry : storePurchases.entrySet()) {
            Purchase purchase = entry.getKey();

            for (String sku : purchase.getSkus()) {
                // The fully qualified name keeps this data Purchase apart from the billing
                // library's Purchase imported above; getPurchaseTime is in milliseconds since the
                // epoch, as Date expects.
                purchases.put(new com.zenvavo.inapppurchasemanager.data.Purchase(sku, entry.getValue(), purchase.getPurchaseToken(), new Date(purchase.getPurchaseTime())).toJson());
            }
        }

        return purchases;
    }

    /**
     * The API purchases of the stored receipt; none when there is none or it can't be read.
     */
    private JSONArray getStoredReceiptPurchases() {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);

            // Any failure, including JSON without a purchases array, yields an empty array, so
            // validation goes on with the new purchase alone.
            return (receipt != null ? receipt.toJson().getJSONArray("purchases") : new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private void completeReceiptValidation(Receipt receipt, Exception error) {
        if (purchaseListener != null) {
            purchaseListener.onReceiptValidationComplete(context, receipt, error);
        }
    }

    private static JSONObject credentials(String username, String password) {
        Map<String, String> credentials = new HashMap<>();

        credentials.put("email", username);
        credentials.put("password", password);

        return new JSONObject(credentials);
    }

    private String getHost() {
        // Only Development selects the debug host; every other environment uses production.
        return (environment == Const.Environment.Development ? Const.URL_API_HOST_DEBUG : Const.URL_API_HOST_PRODUCTION);
    }

    private <T> void send(int method, String path, JSONObject body, Parser<T> parser, Completion<T> callback) {
        // Credentials are read from resources at every send; Base64 NO_WRAP keeps the header value
        // on one line.
        String credentials = context.getString(R.string.api_username) + ":" + context.getString(R.string.api_password);
        String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // On success the response goes through deliver; on failure the Volley error is turned into
        // the API's own message when the body has one.
        JsonObjectRequest request = new JsonObjectRequest(method, getHost() + path, body,
                response -> deliver(response, parser, callback),
                error -> callback.onComplete(null, toException(error))) {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Authorization", authorization);
            }
        };

        // No cache, and no retry: a repeated POST could act twice.
        request.setShouldCache(false);
        // Arguments: 15 s timeout, 0 retries, and a backoff multiplier of 1 that matters only with
        // retries.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));

        RequestQueue.getInstance(context).add(request);
    }

    private static <T> void deliver(JSONObject response, Parser<T> parser, Completion<T> callback) {
        T result;

        try {
            // A parser may throw IllegalArgumentException as well as JSONException, and both reach
            // the callback as an error instead of escaping from the response listener.
            result = parser.parse(response);
        } catch (JSONException | IllegalArgumentException e) {
            callback.onComplete(null, e);
            return;
        }

        // Called outside the try so that an exception thrown by the callback itself is not taken
        // for a parse failure.
        callback.onComplete(result, null);
    }

    /**
     * The API's {"message": "..."} when the error response has one, otherwise the Volley error.
     */
    private static Exception toException(VolleyError error) {
        NetworkResponse response = error.networkResponse;

        // With no response, as on a timeout, or no body, the Volley error is returned unchanged.
        if (response != null && response.data != null) {
            try {
                String message = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optString("message");

                // A body without a message, such as {"error": 1}, falls back to the Volley error
                // as well.
                if (!message.isEmpty()) {
                    // The Volley error stays attached as the cause.
                    return new Exception(message, error);
                }
            } catch (JSONException e) {
                // Not JSON: fall through to the Volley error.
            }
        }

        return error;
    }
    //------------------------------------------------------------------------------------------------
    //endregion

    //region Store
    //------------------------------------------------------------------------------------------------

    /**
     * Asks the store for the details of the named products. None found fails with
     * R.string.error_invalid_product.
     */
    public void requestProductValidation(@NonNull Const.PurchaseType type, @NonNull List<String> productNames, @NonNull ProductValidationRequestCompletionListener callback) {
        connect(connectionError -> {
            if (connectionError != null) {
                callback.onComplete(null, connectionError);
                return;
            }

            // type.skuType tells the store which kind of product to look the names up as.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(type.skuType)
                    .setSkusList(productNames)
                    .build();

            billingClient.querySkuDetailsAsync(params, (BillingResult result, List<SkuDetails> skuDetails) -> {
                Exception error = billingException(context, result);

                // An OK answer with no details, for instance when every name is unknown to the
                // store, becomes an error, so success always carries at least one product.
                if (error == null && Util.nullOrEmpty(skuDetails)) {
                    error = new Exception(context.getString(R.string.error_invalid_product));
                }

                // Details are passed only when there is no error, so result and error never both
                // arrive.
                callback.onComplete((error == null ? skuDetails : null), error);
            });
        });
    }

    /**
     * Starts the store's purchase flow. The outcome reaches the purchase listener: the purchase
     * as an update, a failure as a receipt validation error.
     */
    public void requestProductPayment(@NonNull Activity activity, @NonNull SkuDetails skuDetails) {
        connect(connectionError -> {
            // Connection failures and launch failures share one reporting path.
            Exception error = connectionError;

            if (error == null) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                // launchBillingFlow only reports whether the flow started; the purchase itself
                // arrives later in onPurchasesUpdated.
                error = billingException(context, billingClient.launchBillingFlow(activity, params));
            }

            if (error != null) {
                completeReceiptValidation(null, error);
            }
        });
    }

    /**
     * Pending purchases are reported as pending; purchased ones go to validation, whose result
     * is reported as the receipt validation result.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Read once into a local, so the whole update goes to one listener even if
        // setPurchaseListener runs meanwhile.
        PurchaseListener listener = purchaseListener;
        Exception error = billingException(context, result);

        if (listener == null) {
            return;
        }

        // A cancelled or failed purchase flow is reported as a receipt validation error, as
        // requestProductPayment's failures are.
        if (error != null) {
            listener.onReceiptValidationComplete(context, null, error);
            return;
        }

        // A null list is treated as empty; purchases in any state other than PENDING or PURCHASED
        // are ignored.
        for (Purchase purchase : (purchases != null ? purchases : Collections.<Purchase>emptyList())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                listener.onPurchasePending(context, purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The listener's validation result is routed back to its own
                // onReceiptValidationComplete.
                listener.onPurchaseValidationRequired(context, purchase, (receipt, validationError) -> listener.onReceiptValidationComplete(context, receipt, validationError));
            }
        }
    }

    /**
     * Adds the purchased store purchases of each purchase type, from the given type index on.
     */
    private void queryStorePurchases(int typeIndex, Map<Purchase, Const.PurchaseType> storePurchases, RequestCompletionListener callback) {
        // Recurses once per type, each query starting inside the previous answer, so the queries
        // run one after another; with two types, index 0 queries, then 1, and 2 ends.
        Const.PurchaseType[] types = Const.PurchaseType.values();

        if (typeIndex == types.length) {
            callback.onComplete(null);
            return;
        }

        billingClient.queryPurchasesAsync(types[typeIndex].skuType, (BillingResult result, List<Purchase> purchases) -> {
            Exception error = billingException(context, result);

            if (error != null) {
                callback.onComplete(error);
                return;
            }

            // Only PURCHASED purchases are kept; pending ones stay out of validation.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    storePurchases.put(purchase, types[typeIndex]);
                }
            }

            queryStorePurchases(typeIndex + 1, storePurchases, callback);
        });
    }

    /**
     * Acknowledges each store purchase that the receipt holds and the store has not seen
     * acknowledged. A failure is only logged: the next validation tries again.
     */
    private void acknowledgeValidated(Receipt receipt, Map<Purchase, Const.PurchaseType> storePurchases) {
        for (Map.Entry<Purchase, Const.PurchaseType> entry : storePurchases.entrySet()) {
            Purchase purchase = entry.getKey();

            // Only the purchase's first product is looked up in the receipt, under the type it was
            // queried or named with; a purchase with no products is skipped.
            if (!purchase.isAcknowledged() && !purchase.getSkus().isEmpty()
                    && receipt.getPurchase(new Product(purchase.getSkus().get(0), entry.getValue())) != null) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Each acknowledgement asks for a connection on its own; while an attempt runs,
                // they queue behind it in pendingConnections.
                connect(connectionError -> {
                    if (connectionError != null) {
                        connectionError.printStackTrace();
                    } else {
                        billingClient.acknowledgePurchase(params, result -> {
                            Exception error = billingException(context, result);

                            if (error != null) {
                                error.printStackTrace();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Calls back once the store is connected, or with the reason it could not connect. Calls made
     * while connecting wait for the same connection.
     */
    private void connect(RequestCompletionListener callback) {
        // A ready client means the callback runs at once, synchronously inside connect.
        if (billingClient.isReady()) {
            callback.onComplete(null);
            return;
        }

        pendingConnections.add(callback);

        // Only the first queued caller starts an attempt: three calls while connecting give one
        // startConnection and three callbacks from finishConnecting.
        if (pendingConnections.size() > 1) {
            return;
        }

        billingClient.startConnection(new OneShotBillingStateListener(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                finishConnecting(billingException(context, result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect after setup finds an empty queue and calls back no one; the next
                // connect starts over, since the client is then not ready.
                finishConnecting(billingException(context, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
            }
        }));
    }

    private void finishConnecting(Exception error) {
        // The queue is copied and cleared before any callback runs, so a callback that calls
        // connect again queues for a fresh attempt instead of joining this loop.
        Runnable finish = () -> {
            List<RequestCompletionListener> callbacks = new ArrayList<>(pendingConnections);

            pendingConnections.clear();

            for (RequestCompletionListener callback : callbacks) {
                callback.onComplete(error);
            }
        };

        // Setup results may arrive off the main thread; posting keeps pendingConnections and every
        // waiting callback on the main thread.
        if (Util.isMainThread()) {
            finish.run();
        } else {
            new Handler(Looper.getMainLooper()).post(finish);
        }
    }

    /**
     * @return Null for OK, otherwise an exception with the R.string.error_billing_result_* text
     * of the response code.
     */
    @Nullable
    static Exception billingException(@NonNull Context context, @NonNull BillingResult result) {
        int code = result.getResponseCode();
        // Example: OK gives null, and USER_CANCELED gives the user-cancelled message.
        return (code == BillingClient.BillingResponseCode.OK ? null : billingException(context, code));
    }

    @NonNull
    private static Exception billingException(Context context, int responseCode) {
        int message;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = R.string.error_billing_result_service_timeout;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = R.string.error_billing_result_feature_not_supported;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = R.string.error_billing_result_service_disconnected;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = R.string.error_billing_result_user_cancelled;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message = R.string.error_billing_result_service_unavailable;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = R.string.error_billing_result_billing_unavailable;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = R.string.error_billing_result_item_unavailable;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = R.string.error_billing_result_developer_error;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = R.string.error_billing_result_item_already_owned;
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = R.string.error_billing_result_item_not_owned;
                break;
            // Any code not listed, such as ERROR, gets the generic error message.
            default:
                message = R.string.error_billing_result_error;
        }

        return new Exception(context.getString(message));
    }
    //------------------------------------------------------------------------------------------------
    //endregion

    private interface Parser<T> {
        /**
         * Unlike Completion, a parser may throw; deliver turns the exception into an error.
         */
        T parse(JSONObject json) throws JSONException;
    }

    private interface Completion<T> {
        /**
         * On failure the result is always null.
         */
        void onComplete(T result, Exception error);
    }

    /**
     * Receives the store's purchase updates and the receipt validation results.
     */
    public interface PurchaseListener {
        /**
         * Called for each update in which a purchase is still PENDING; such a purchase is not
         * validated.
         */
        void onPurchasePending(@NonNull Context context, @NonNull Purchase purchase);

        /**
         * The listener validates the purchase (usually through
         * {@link #requestPurchaseValidation}) and calls back with the result.
         */
        void onPurchaseValidationRequired(@NonNull Context context, @NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener callback);

        /**
         * Either argument may be null; a failed store flow passes a null receipt together with the
         * error.
         */
        void onReceiptValidationComplete(@NonNull Context context, @Nullable Receipt receipt, @Nullable Exception error);
    }

    public interface ConfigurationRequestCompletionListener {
        void onComplete(Configuration configuration, Exception error);
    }

    public interface PurchaseValidationRequestCompletionListener {
        void onComplete(Receipt receipt, Exception error);
    }

    public interface ProductValidationRequestCompletionListener {
        /**
         * On success the list holds at least one entry.
         */
        void onComplete(List<SkuDetails> skuDetails, Exception error);
    }

    public interface ApplicationLegacyAccessRequestCompletionListener {
        void onComplete(ApplicationLegacyAccess applicationLegacyAccess, Exception error);
    }

    public interface RequestCompletionListener {
        /**
         * A null error means success.
         */
        void onComplete(Exception error);
    }
}

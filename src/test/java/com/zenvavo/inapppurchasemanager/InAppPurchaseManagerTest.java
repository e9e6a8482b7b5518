/*
 * Drives SimplePurchaseListener, InAppPurchaseHelper and Settings against the local API server
 * that setUp starts and tearDown resets. Outcomes arrive either as LocalBroadcastManager
 * broadcasts, gathered by receive, which must be registered before the step that sends them, or
 * through two-argument callbacks captured by Answer. API replies come from other threads, so each
 * test waits with await, which pumps the main looper until its condition holds. storeSubscription
 * writes receipts straight into Settings to test the helper's access rules without the server.
 */
package com.zenvavo.inapppurchasemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.BuildConfig;
import com.renmevel.ashley.activities.MainActivity;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.apistub.ApiStubServer;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The purchase manager as the app joins it, against the API stand-in. Robolectric has no store,
 * so every store call ends in "billing unavailable".
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {
    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "secret";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Held so tearDown can close the screen; it stays null in tests that open none.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // start returns early when a server is already running, so one server lasts for the whole
        // run and only reset clears what a test registered.
        ApiStubServer.start();
    }

    /**
     * ProcessLifecycleOwner outlives the test: closing the screen and letting its 700 ms pause
     * delay pass puts the app in the background, so the next test's app comes to the foreground.
     */
    @After
    public void tearDown() {
        if (main != null) {
            main.close();
            // One second outlasts the 700 ms delay, so the pause is delivered before the next test
            // starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ApiStubServer.reset();
    }

    @Test
    public void subscriptionBuildStartValidatesTheReceipt() throws Exception {
        // One country, one subscription product and its listing; the test later checks that the
        // product list is stored exactly as sent.
        ApiStubServer.setConfiguration("{\"countries\": [{\"code\": \"US\", \"postcodeType\": \"required\"}],"
                + " \"products\": [{\"name\": \"yearly\", \"purchaseType\": \"subscription\"}],"
                + " \"productListings\": {\"subscription\": [{\"name\": \"yearly\", \"purchaseType\": \"subscription\"}]}}");
        // Registered before the screen opens so the completion broadcast from start-up validation
        // is not missed.
        List<Intent> completions = receive(Const.Broadcast.TRANSACTION_COMPLETE);
        // Attaching this provider under the app's lifecycle-process authority initialises
        // ProcessLifecycleOwner, so it tracks the MainActivity opened below.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, BuildConfig.APPLICATION_ID + ".lifecycle-process");
        AshleyApplication application = (AshleyApplication) context;

        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> Boolean.TRUE.equals(application.getIsReceiptValidationComplete().getValue()));

        // With no store, the completion carries the billing-unavailable error, yet the
        // configuration fetched from the API was still saved.
        Exception error = (Exception) completions.get(0).getSerializableExtra(Const.Broadcast.Key.ERROR);
        assertEquals(context.getString(R.string.error_billing_result_billing_unavailable), error.getMessage());
        assertEquals(Collections.singletonList(new Product("yearly", Const.PurchaseType.Subscription)),
                Settings.getInstance().getConfiguration(context).getProducts());
    }

    @Test
    public void simplePurchaseListenerValidatesThroughTheApi() throws Exception {
        // addPurchase registers the token without an expiration, so the server accepts it only as
        // a one-time purchase.
        ApiStubServer.addPurchase("full-version-token");
        Product legacyProduct = Helper.getLegacyAccessProduct(context);
        SimplePurchaseListener listener = new SimplePurchaseListener(Helper.getInAppPurchaseManagerConfigurationFromResources(context), legacyProduct);
        List<Intent> pending = receive(Const.Broadcast.TRANSACTION_PENDING);
        List<Intent> completions = receive(Const.Broadcast.TRANSACTION_COMPLETE);
        Answer unknown = new Answer();

        listener.onPurchasePending(context, storePurchase(legacyProduct.getName(), "full-version-token"));
        // The validation callback hands the result back to the listener, which stores the receipt
        // and sends the one completion awaited below.
        listener.onPurchaseValidationRequired(context, storePurchase(legacyProduct.getName(), "full-version-token"),
                (receipt, error) -> listener.onReceiptValidationComplete(context, receipt, error));
        // A product outside the app's configuration goes to its own Answer; its invalid-product
        // error is checked after the shared await, with no wait of its own.
        listener.onPurchaseValidationRequired(context, storePurchase("unknown_product", "other-token"), unknown::set);
        await(() -> completions.size() == 1);

        assertEquals(1, pending.size());
        assertTrue(Settings.getInstance().getReceipt(context).getPurchase(legacyProduct) != null);
        assertTrue(InAppPurchaseHelper.hasLegacyInAppPurchase(context));
        assertEquals(context.getString(R.string.error_invalid_product), unknown.error.getMessage());
    }

    @Test
    public void accessFollowsTheStoredReceipt() throws Exception {
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(context));

        // storeSubscription always stores an auto-renewing subscription, which the grace check
        // below relies on.
        storeSubscription(TimeUnit.DAYS.toMillis(1));
        assertTrue(InAppPurchaseHelper.hasValidSubscription(context));
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(context));

        // Expired a day ago, the subscription still counts as subscribed but gives no access; a
        // grace of three days in seconds (259200) covers the one-day lapse.
        storeSubscription(-TimeUnit.DAYS.toMillis(1));
        assertTrue(InAppPurchaseHelper.hasSubscribed(context));
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(context));
        assertTrue(InAppPurchaseHelper.isInGracePeriod(context, TimeUnit.DAYS.toSeconds(3)));

        Settings.getInstance().setIsLegacyInstall(context, true);
        assertTrue(InAppPurchaseHelper.isLegacyUser(context));
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(context));
    }

    @Test
    public void aPurchaseTheApiRefusesKeepsTheStoredSubscription() throws Exception {
        // The server knows "token", the same token storeSubscription stores, as a subscription
        // with a day to run; the listener validates "annual-token", which the server does not know
        // and leaves out of its receipt.
        ApiStubServer.addSubscription("token", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1), true);
        storeSubscription(TimeUnit.DAYS.toMillis(1));
        SimplePurchaseListener listener = new SimplePurchaseListener(Helper.getInAppPurchaseManagerConfigurationFromResources(context), null);
        List<Intent> completions = receive(Const.Broadcast.TRANSACTION_COMPLETE);

        listener.onPurchaseValidationRequired(context, storePurchase("annual_subscription", "annual-token"),
                (receipt, error) -> listener.onReceiptValidationComplete(context, receipt, error));
        await(() -> completions.size() == 1);

        assertTrue(InAppPurchaseHelper.hasValidSubscription(context));
        assertTrue(InAppPurchaseHelper.hasSubscribed(context));
    }

    @Test
    public void legacyInstallSignUpNeedsTheInstallRegistered() throws Exception {
        ApplicationLegacyAccessClaim claim = new ApplicationLegacyAccessClaim(ApplicationLegacyAccessClaim.Type.LegacyInstall, null);
        Answer refused = new Answer();
        // Before addLegacyInstall the server answers 400, which reaches the callback as an error
        // and grants no legacy access.
        InAppPurchaseHelper.requestApplicationLegacyAccessSignUp(context, EMAIL, PASSWORD, claim, refused::set);
        await(() -> refused.received);
        assertNotNull(refused.error);
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(context));

        // Once the email is registered as a legacy install, the sign-up succeeds, returns the
        // account's email and marks the install as legacy.
        ApiStubServer.addLegacyInstall(EMAIL);
        Answer signUp = new Answer();
        InAppPurchaseHelper.requestApplicationLegacyAccessSignUp(context, EMAIL, PASSWORD, claim, signUp::set);
        await(() -> signUp.received);
        assertEquals(EMAIL, ((ApplicationLegacyAccess) signUp.value).getEmail());
        assertTrue(InAppPurchaseHelper.hasApplicationLegacyAccess(context));
        assertTrue(InAppPurchaseHelper.isLegacyInstall(context));
    }

    /** A store purchase in the purchased state, as the billing library reads it. */
    private static com.android.billingclient.api.Purchase storePurchase(String productName, String token) throws Exception {
        // The orderId is derived from the token, so each purchase gets its own order; the
        // signature is a fixed string.
        return new com.android.billingclient.api.Purchase("{\"orderId\": \"order-" + token + "\", \"productId\": \"" + productName
                + "\", \"purchaseTime\": 1, \"purchaseState\": 0, \"purchaseToken\": \"" + token + "\"}", "signature");
    }

    private void storeSubscription(long expiresInMillis) throws Exception {
        Date expiration = new Date(System.currentTimeMillis() + expiresInMillis);
        // One auto-renewing monthly_subscription with the token "token", bought at the epoch; a
        // negative offset gives one that has already expired, and the new receipt replaces
        // whatever was stored.
        SubscriptionPurchase purchase = new SubscriptionPurchase("monthly_subscription", "token", new Date(0), expiration, true);

        Settings.getInstance().setReceipt(context, new Receipt(Collections.singletonList(purchase)));
    }

    private List<Intent> receive(String action) {
        // The list is returned at once and fills as broadcasts arrive on the main looper, so
        // callers read it only after await.
        List<Intent> intents = new ArrayList<>();

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));

        return intents;
    }

    /**
     * Runs the main looper until the condition holds: API answers come from Volley's threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idle and a 25 ms sleep allow about five seconds; idle runs replies posted
        // to the main looper and the sleep lets the worker threads progress.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertTrue(condition.getAsBoolean());
    }

    /** One callback's answer. */
    private static final class Answer {
        Object value;
        Exception error;
        boolean received;

        /**
         * Fits the two-argument callbacks as a method reference; received tells a call with both
         * arguments null apart from no call at all.
         */
        void set(Object value, Exception error) {
            this.value = value;
            this.error = error;
            this.received = true;
        }
    }
}

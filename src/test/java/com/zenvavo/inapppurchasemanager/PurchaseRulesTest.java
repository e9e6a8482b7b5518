/*
 * Checks, without any server, how InAppPurchaseHelper reads a receipt written straight into
 * Settings, how Version parses and orders strings, that Settings returns a Configuration and a
 * Receipt as stored, and which text InAppPurchaseManager.billingException gives for each billing
 * code. store replaces the whole stored receipt each time, so every assertion reads only the
 * purchases of the latest call.
 */
package com.zenvavo.inapppurchasemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rules under the purchase state: expiry and grace windows, version order, the stored JSON
 * form and the store's error texts.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void latestSubscriptionDecidesExpiryAndGrace() throws Exception {
        long now = System.currentTimeMillis();
        Date active = new Date(now + 60_000);

        // Both the expiration date and isAutoRenew come from the subscription ending at now + 60
        // s, not from the expired auto-renewing one listed before it.
        store(subscription(now - 60_000, true), subscription(active.getTime(), false));
        assertEquals(active, InAppPurchaseHelper.getExpirationDate(context));
        assertFalse(InAppPurchaseHelper.isAutoRenew(context));

        // Expired 10 s ago and auto-renewing: inside a 60 s grace, outside a 5 s one, never
        // without auto-renew or with a negative grace.
        store(subscription(now - 10_000, true));
        assertTrue(InAppPurchaseHelper.isInGracePeriod(context, 60));
        assertFalse(InAppPurchaseHelper.isInGracePeriod(context, 5));
        assertFalse(InAppPurchaseHelper.isInGracePeriod(context, -60));
        store(subscription(now - 10_000, false));
        assertFalse(InAppPurchaseHelper.isInGracePeriod(context, 60));

        // With only a one-time purchase there is no subscription, so the expiration reads as the
        // epoch rather than null, and hasSubscribed is false.
        store(new Purchase("full_version", Const.PurchaseType.OneTime, "token", new Date(now)));
        assertEquals(new Date(0), InAppPurchaseHelper.getExpirationDate(context));
        assertFalse(InAppPurchaseHelper.hasSubscribed(context));
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertTrue(Version.newVersion("10.4.6").compareTo(Version.newVersion("10.0.0")) > 0);
        // The first part decides, 9 against 10, whatever follows it.
        assertTrue(Version.newVersion("9.10").compareTo(Version.newVersion("10")) < 0);
        // Parts compare as numbers, so 10 beats 9 in the second place, where a text comparison
        // would rank "10" below "9".
        assertTrue(Version.newVersion("10.10").compareTo(Version.newVersion("10.9.9")) > 0);
        // A missing part counts as zero, so 10.4 equals 10.4.0.
        assertEquals(0, Version.newVersion("10.4").compareTo(Version.newVersion("10.4.0")));
        // A non-numeric part, an empty string or null gives null rather than throwing.
        assertNull(Version.newVersion("10.4-beta"));
        assertNull(Version.newVersion(""));
        assertNull(Version.newVersion(null));
    }

    @Test
    public void configurationAndReceiptSurviveSettings() throws Exception {
        Product monthly = new Product("monthly", Const.PurchaseType.Subscription);
        Product full = new Product("full", Const.PurchaseType.OneTime);
        // Listings are keyed by the purchase type's apiName; the lookup below by the literal
        // "subscription" finds this one.
        Map<String, List<Product>> listings = Collections.singletonMap(Const.PurchaseType.Subscription.apiName, Collections.singletonList(monthly));
        // A fixed instant, so the date read back can be compared exactly.
        Date expiration = new Date(1_700_000_000_000L);
        Settings settings = Settings.getInstance();

        settings.setConfiguration(context, new Configuration(Collections.singletonList(new Country("US", Const.PostcodeType.Required)), Arrays.asList(monthly, full), listings));
        settings.setReceipt(context, new Receipt(Arrays.asList(
                new SubscriptionPurchase("monthly", "t1", new Date(1), expiration, true),
                new Purchase("full", Const.PurchaseType.OneTime, "t2", new Date(2)))));

        Configuration configuration = settings.getConfiguration(context);
        assertEquals(Arrays.asList(monthly, full), configuration.getProducts());
        assertEquals(Collections.singletonList(monthly), configuration.getProductListing("subscription"));
        // A type with no listing reads back as an empty list, not null.
        assertTrue(configuration.getProductListing("oneTime").isEmpty());
        Receipt receipt = settings.getReceipt(context);
        // The subscription comes back as a SubscriptionPurchase, with its expiration and
        // auto-renew flag intact.
        SubscriptionPurchase subscription = (SubscriptionPurchase) receipt.getPurchase(monthly);
        assertEquals(expiration, subscription.getExpirationDate());
        assertTrue(subscription.isAutoRenew());
        // getPurchases filters by type, so only the one-time purchase is counted.
        assertEquals(1, receipt.getPurchases(Const.PurchaseType.OneTime).size());

        // Bad stored data throws on read, and the helper reads it as no receipt.
        context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_in_app_purchase_manager_receipt), "{\"purchases\": [{}]}").commit();
        assertThrows(Exception.class, () -> settings.getReceipt(context));
        assertFalse(InAppPurchaseHelper.hasSubscribed(context));
    }

    @Test
    public void billingResultsMapToTheirTexts() {
        // OK is no error, so no exception is built.
        assertNull(InAppPurchaseManager.billingException(context, result(BillingResponseCode.OK)));
        assertEquals(context.getString(R.string.error_billing_result_user_cancelled),
                InAppPurchaseManager.billingException(context, result(BillingResponseCode.USER_CANCELED)).getMessage());
        assertEquals(context.getString(R.string.error_billing_result_item_already_owned),
                InAppPurchaseManager.billingException(context, result(BillingResponseCode.ITEM_ALREADY_OWNED)).getMessage());
        assertEquals(context.getString(R.string.error_billing_result_service_timeout),
                InAppPurchaseManager.billingException(context, result(BillingResponseCode.SERVICE_TIMEOUT)).getMessage());
        // 99 is no BillingResponseCode, so it falls through to the generic error text.
        assertEquals(context.getString(R.string.error_billing_result_error),
                InAppPurchaseManager.billingException(context, result(99)).getMessage());
    }

    /**
     * Only the response code is set, so the mapping is checked on that code alone.
     */
    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static SubscriptionPurchase subscription(long expiration, boolean autoRenew) {
        // The token includes the expiration, so two subscriptions in one receipt differ.
        return new SubscriptionPurchase("monthly", "token-" + expiration, new Date(0), new Date(expiration), autoRenew);
    }

    private void store(Purchase... purchases) throws Exception {
        Settings.getInstance().setReceipt(context, new Receipt(Arrays.asList(purchases)));
    }
}

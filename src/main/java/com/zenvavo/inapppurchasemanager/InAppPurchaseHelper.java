package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers over the state cached in Settings. Read failures are printed and treated as no
 * data, so access checks fall back to false or epoch 0 and do not throw.
 */
public class InAppPurchaseHelper {
    /**
     * Returns the expiration {@link Date} for the given {@link Receipt}.
     *
     * @param receipt The {@link Receipt} to get the expiration date for.
     * @return The expiration date of the receipt.
     */
    private static Date getReceiptExpirationDate(Receipt receipt) {
        // Epoch 0 stands for "no subscription", so any comparison with the current time treats it
        // as expired.
        SubscriptionPurchase subscriptionPurchase = findLatestSubscription(receipt);
        return (subscriptionPurchase != null ? subscriptionPurchase.getExpirationDate() : new Date(0l));
    }

    /**
     * Returns the subscription with the latest expiration, or null if there is none. Each purchase
     * of the Subscription type is cast to SubscriptionPurchase.
     */
    private static SubscriptionPurchase findLatestSubscription(Receipt receipt) {
        Date maxDate = new Date(0l);
        SubscriptionPurchase maxSubscription = null;


        for (Object purchase : receipt.getPurchases(Const.PurchaseType.Subscription)) {
            SubscriptionPurchase subscriptionPurchase = (SubscriptionPurchase) purchase;
            Date expirationDate = subscriptionPurchase.getExpirationDate();

            // Strict comparison: on a tie the first one found is kept, and expirations at or
            // before epoch 0 are never picked.
            if (expirationDate.after(maxDate)) {
                maxDate = expirationDate;
                maxSubscription = subscriptionPurchase;
            }
        }

        return maxSubscription;
    }

    /**
     * An error is passed straight on and nothing is stored. A null claimType, as on sign-in,
     * leaves the stored legacy-install flag as it was. A failure while storing reaches the
     * callback as an error with no access.
     */
    private static void handleLegacyAccessResult(Context context, ApplicationLegacyAccessClaim.Type claimType, ApplicationLegacyAccess legacyAccess, Exception error, InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener callback) {
        if (error != null) {
            callback.onComplete(null, error);
        } else {
            try {
                if (claimType != null) {
                    boolean isLegacyUser = (claimType == ApplicationLegacyAccessClaim.Type.LegacyInstall);

                    Settings.getInstance().setIsLegacyInstall(context, isLegacyUser);
                }

                Settings.getInstance().setApplicationLegacyAccess(context, legacyAccess);
                callback.onComplete(legacyAccess, null);
            } catch (Exception e) {
                callback.onComplete(null, e);
            }
        }
    }

    /**
     * Returns whether the given {@link Receipt} indicates that the user has subscribed at some point
     * whether active or expired.
     *
     * @param receipt The {@link Receipt} to check.
     * @return True when the user has subscribed.
     */
    private static boolean receiptHasSubscription(Receipt receipt) {
        return receipt.hasSubscribed();
    }

    /**
     * Returns whether the subscription associated with the given {@link Receipt} is active.
     *
     * @param receipt The {@link Receipt} to check.
     * @return True when the subscription is active.
     */
    private static boolean isSubscriptionActive(Receipt receipt) {
        // Strict before: at the exact expiration instant the subscription already counts as
        // inactive.
        return new Date().before(getReceiptExpirationDate(receipt));
    }

    private static boolean isReceiptAutoRenewing(Receipt receipt) {
        SubscriptionPurchase subscriptionPurchase = findLatestSubscription(receipt);

        return (subscriptionPurchase != null && subscriptionPurchase.isAutoRenew());
    }

    /**
     * Only the latest subscription counts, and only while it auto-renews. The window is open at
     * both ends, between expiration and expiration plus grace. For example, 259,200 s adds
     * 259,200,000 ms (3 days). A negative grace gives an empty window.
     */
    private static boolean isWithinGracePeriod(Receipt receipt, long gracePeriodInSeconds) {
        if (!isReceiptAutoRenewing(receipt)) {
            return false;
        }

        Date currentDate = new Date();
        Date expirationDate = getReceiptExpirationDate(receipt);
        Date gracePeriodEndDate = new Date(expirationDate.getTime() + TimeUnit.SECONDS.toMillis(gracePeriodInSeconds));

        return (currentDate.after(expirationDate) && currentDate.before(gracePeriodEndDate));
    }


    /**
     * In-app purchase manager request completion listener for legacy access deletion requests.
     */
    private static void handleLegacyAccessDeletionResult(InAppPurchaseManager.RequestCompletionListener callback, Context context, Exception error) {
        // The cached legacy access is cleared only after the server reports success.
        if (error != null) {
            callback.onComplete(error);
        } else {
            try {
                Settings.getInstance().setApplicationLegacyAccess(context, null);

                callback.onComplete(null);
            } catch (Exception e) {
                callback.onComplete(e);
            }
        }
    }

    /**
     * Passes no claim type, so signing in never changes the legacy-install flag.
     */
    private static void handleLegacyAccessSignInResult(Context context, InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener callback, ApplicationLegacyAccess applicationLegacyAccess, Exception exception) {
        InAppPurchaseHelper.handleLegacyAccessResult(context, null, applicationLegacyAccess, exception, callback);
    }

    private static void handleLegacyAccessSignUpResult(Context context, ApplicationLegacyAccessClaim applicationLegacyAccessClaim, InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener callback, ApplicationLegacyAccess applicationLegacyAccess, Exception exception) {
        // Signing up stores whether the claim type is LegacyInstall, overwriting the earlier flag.
        InAppPurchaseHelper.handleLegacyAccessResult(context, applicationLegacyAccessClaim.getType(), applicationLegacyAccess, exception, callback);
    }

    /**
     * In-app purchase manager request completion listener for configuration requests.
     */
    private static void handleConfigurationResult(InAppPurchaseManager.ConfigurationRequestCompletionListener callback, Configuration configuration, Context context, Configuration newConfiguration, Exception error) {
        // A request error is only logged. If no new configuration arrived, the callback gets the
        // cached one, which may be null, and no error.
        if (error != null) {
            error.printStackTrace();
        }

        if (newConfiguration == null) {
            callback.onComplete(configuration, null);
        } else {
            try {
                // Saving the configuration, saving the date and sending the broadcast run in
                // order. A failure skips the remaining steps, but the callback still receives the
                // new configuration.
                Settings.getInstance().setConfiguration(context, newConfiguration);
                Settings.getInstance().setConfigurationUpdateDate(context, new Date());

                InAppPurchaseHelper.broadcastConfigurationUpdated(context, newConfiguration);
            } catch (Exception e) {
                e.printStackTrace();
            }

            callback.onComplete(newConfiguration, null);
        }
    }

    private static boolean shouldRefreshConfiguration(Context context) {
        // The configuration is always refreshed
        return true;
    }

    /**
     * Sends a broadcast indicating that a new {@link Configuration} has been successfully
     * obtained.
     *
     * @param context       The context to use when sending the broadcast.
     * @param configuration The newly updated {@link Configuration}.
     */
    public static void broadcastConfigurationUpdated(@NonNull Context context, @NonNull Configuration configuration) {
        Intent intent = new Intent(Const.Broadcast.CONFIGURATION_UPDATED);

        intent.putExtra(Const.Broadcast.Key.CONFIGURATION, configuration);

        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a transaction has completed either successfully or
     * unsuccessfully. If the transaction was completed unsuccessfully, the provided error
     * indicates the reason for the failure. If the transaction was successfully, the returned
     * {@link Receipt} object contains the details of the current state of the users's purchase.
     *
     * @param context The context to use when sending the broadcast.
     * @param receipt A {@link Receipt} object containing the details of the users's purchase on
     *                success; otherwise null.
     * @param error   An exception object describing the error; otherwise null.
     */
    public static void broadcastTransactionComplete(@NonNull Context context, @Nullable Receipt receipt, @Nullable Exception error) {
        Intent intent = new Intent(Const.Broadcast.TRANSACTION_COMPLETE);

        // Both extras are always added, null or not, so receivers must check each one.
        intent.putExtra(Const.Broadcast.Key.RECEIPT, receipt);
        intent.putExtra(Const.Broadcast.Key.ERROR, error);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating that a transaction is pending, but not yet completed. This is
     * useful when the the client must update the UI to reflect a pending purchase transaction.
     *
     * @param context The context to use when sending the broadcast.
     */
    public static void broadcastTransactionPending(@NonNull Context context) {
        Intent intent = new Intent(Const.Broadcast.TRANSACTION_PENDING);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the expiration {@link Date} for the user.
     * <p />
     * This method will return a date at time 0 when the user has not subscribed or no receipt
     * could be read.
     *
     * @param context The context to use.
     * @return The {@link Date} that the user's subscription expires.
     */
    @NonNull
    public static Date getExpirationDate(@NonNull Context context) {
        // Stays at epoch 0 when there is no receipt or reading it throws.
        Date expirationDate = new Date(0);
        Receipt receipt;

        try {
            receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                expirationDate = getReceiptExpirationDate(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return expirationDate;
    }

    /**
     * Returns the legacy in-app purchase with which the user has purchased past access to the
     * application.
     * <p />
     * This method will return null when no legacy in-app purchase was made.
     *
     * @param context The context to use.
     * @return The legacy in-app purchase.
     */
    public static Purchase getLegacyInAppPurchase(@NonNull Context context) {
        Purchase legacyInAppPurchase = null;

        try {
            legacyInAppPurchase = Settings.getInstance().getLegacyInAppPurchase(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return legacyInAppPurchase;
    }

    /**
     * Returns whether the user is authorized to use the application, either as a legacy user or
     * through a valid subscription.
     *
     * @param context The context to use.
     * @return True when the user has access or false otherwise.
     */
    public static boolean hasApplicationAccess(@NonNull Context context) {
        // Time in the grace period does not count here, because hasValidSubscription needs an
        // unexpired subscription.
        return (isLegacyUser(context) || hasValidSubscription(context));
    }

    /**
     * Returns whether the user has legacy access to the application by having entered a valid
     * username and password combination.
     *
     * @param context The context to use.
     * @return True when the user has legacy access.
     */
    public static boolean hasApplicationLegacyAccess(@NonNull Context context) {
        boolean hasLegacyAccess = false;

        try {
            hasLegacyAccess = (Settings.getInstance().getApplicationLegacyAccess(context) != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasLegacyAccess;
    }

    /**
     * Returns whether the user has made a legacy in-app purchase.
     *
     * @param context The context to use.
     * @return True if the user has a legacy in-app purchase.
     */
    public static boolean hasLegacyInAppPurchase(@NonNull Context context) {
        return (getLegacyInAppPurchase(context) != null);
    }

    /**
     * Returns whether the user has subscribed at some point in the past. This may be an active or
     * expired subscription.
     *
     * @param context The context to use.
     * @return True when the user has subscribed.
     */
    public static boolean hasSubscribed(@NonNull Context context) {
        boolean hasSubscribed = false;
        Receipt receipt;

        try {
            receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                hasSubscribed = receiptHasSubscription(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasSubscribed;
    }

    /**
     * Returns whether the user's subscription is active (i.e. not expired).
     * <p />
     * This method will return false when the user has either not subscribed or their subscription
     * has expired.
     *
     * @param context The context to use.
     * @return True when the user's subscription is active.
     */
    public static boolean hasValidSubscription(@NonNull Context context) {
        boolean hasValidSubscription = false;
        Receipt receipt;

        try {
            receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                hasValidSubscription = isSubscriptionActive(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasValidSubscription;
    }

    /**
     * A read failure reports "not auto-renewing".
     */
    public static boolean isAutoRenew(@NonNull Context context) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            return (receipt != null) && isReceiptAutoRenewing(receipt);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * A read failure reports "not in grace period".
     */
    public static boolean isInGracePeriod(@NonNull Context context, long gracePeriodInSeconds) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            return (receipt != null) && isWithinGracePeriod(receipt, gracePeriodInSeconds);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Returns whether the user previously had access to the application via paying for in-app
     * purchases before subscriptions were introduced.
     *
     * @param context The context to use.
     * @return Whether the user paid for access, with or without a promotional code.
     */
    public static boolean isLegacyInstall(@NonNull Context context) {
        boolean isLegacyInstall = false;

        try {
            isLegacyInstall = Settings.getInstance().isLegacyInstall(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isLegacyInstall;
    }

    /**
     * Returns whether the user previously had access to the application via paying for in-app
     * purchases, redeeming legacy promotional codes or entering legacy username/password
     * combinations before subscriptions were introduced.
     *
     * @param context The context to use.
     * @return True when the user is a legacy user or false otherwise.
     */
    public static boolean isLegacyUser(@NonNull Context context) {
        // Checks are evaluated in order and stop at the first true one.
        return (isLegacyInstall(context) || hasLegacyInAppPurchase(context) || hasApplicationLegacyAccess(context));
    }

    /**
     * Asynchronously attempts to delete a username and password stored by the provided credentials.
     * <p />
     * On completion, the provided callback will either be called with null on success or an
     * exception on failure.
     *
     * @param context  The context to use when processing the asynchronous request.
     * @param username The username entity by which to identify the legacy access to be deleted.
     * @param password The password to confirm ownership of the username.
     * @param callback The method to invoke when the request is complete.
     */
    public static void requestApplicationLegacyAccessDeletion(@NonNull Context context, @NonNull String username, @NonNull String password, @NonNull InAppPurchaseManager.RequestCompletionListener callback) {
        // The manager is obtained with the application context. The given context is still held by
        // the completion lambda until it runs.
        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context.getApplicationContext());

        manager.requestApplicationLegacyAccessDeletion(username, password, (Exception error) -> handleLegacyAccessDeletionResult(callback, context, error));
    }

    /**
     * Asynchronously attempts to validate the provided username/password combination and return the
     * application legacy access associated with it.
     * <p />
     * On completion, the provided callback will either be called with the new application legacy
     * access entity on success or an exception on failure.
     *
     * @param context  The context to use when processing the asynchronous request.
     * @param username The username entity by which to identify entity.
     * @param password The password to confirm ownership of the username.
     * @param callback The method to invoke when the request is complete.
     */
    public static void requestApplicationLegacyAccessSignIn(@NonNull Context context, @NonNull String username, @NonNull String password, @NonNull InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener callback) {
        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context.getApplicationContext());

        manager.requestApplicationLegacyAccessSignIn(username, password, (ApplicationLegacyAccess applicationLegacyAccess, Exception exception) -> handleLegacyAccessSignInResult(context, callback, applicationLegacyAccess, exception));
    }

    /**
     * Creates a new legacy access entity associated with the provided username/password combination
     * and claim.
     * <p />
     * On completion, the provided callback will either be called with the new application legacy
     * access entity on success or an exception on failure.
     *
     * @param context              The context to use when processing the asynchronous request.
     * @param username             The username to associate with the new entity.
     * @param password             The password to associate with the new entity.
     * @param legacyAccessAuthCode The authorization for the new entity.
     * @param callback             The method to invoke when the request is complete.
     */
    public static void requestApplicationLegacyAccessSignUp(@NonNull Context context, @NonNull String username, @NonNull String password, @NonNull ApplicationLegacyAccessClaim legacyAccessAuthCode, @NonNull InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener callback) {
        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context.getApplicationContext());

        manager.requestApplicationLegacyAccessSignUp(username, password, legacyAccessAuthCode, (ApplicationLegacyAccess applicationLegacyAccess, Exception exception) -> handleLegacyAccessSignUpResult(context, legacyAccessAuthCode, callback, applicationLegacyAccess, exception));
    }

    /**
     * Retrieves the {@link Configuration}. A new {@link Configuration} is requested from the
     * server; if none is received, the cached {@link Configuration} (if any) is passed to the
     * callback instead.
     *
     * @param context  The context to use for sending server requests and
     *                 storing the {@link Configuration}, if received.
     * @param callback The request completion callback to be notified when the
     *                 configuration is available.
     */
    public static void requestConfiguration(@NonNull Context context, @NonNull InAppPurchaseManager.ConfigurationRequestCompletionListener callback) {
        // The cache is read first only to have a fallback. shouldRefreshConfiguration always
        // returns true, so the server is always asked.
        Context applicationContext = context.getApplicationContext();
        Configuration configuration = null;

        try {
            configuration = Settings.getInstance().getConfiguration(applicationContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (configuration != null && !shouldRefreshConfiguration(applicationContext)) {
            callback.onComplete(configuration, null);
        } else {
            // configuration is reassigned inside the try block, so the lambda needs this final
            // copy.
            final Configuration finalConfiguration = configuration;
            InAppPurchaseManager manager = InAppPurchaseManager.getInstance(applicationContext);

            manager.requestConfiguration((Configuration newConfiguration, Exception error) -> handleConfigurationResult(callback, finalConfiguration, applicationContext, newConfiguration, error));
        }
    }
}

/*
 * Static utilities used across the app: alert dialogs, subscription and version checks, haptic
 * feedback, license checking and in-app purchase configuration. Every alert overload leads to one
 * getAlert builder with a single OK button, and the show variants just show what the matching get
 * variant builds. getAppException turns any exception into a titled AppException, which
 * BaseFragment shows through showAlert. getInAppPurchaseManagerConfiguration uses a stored
 * configuration when one exists and otherwise builds one from string-array resources.
 */
package com.renmevel.ashley.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renmevel.ashley.Const;
import com.renmevel.ashley.R;
import com.renmevel.ashley.external.LicensePolicy;
import com.renmevel.ashley.objects.BBLayout;
import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.util.Util;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public final class Helper {

    //region Alert
    //------------------------------------------------------------------------------------------------
    public static AlertDialog getAlert(@NonNull Context context,
                                       @Nullable String title,
                                       @Nullable String message) {
        return getAlert(context, title, message, true, null);
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @NonNull Exception error) {
        // Passes getMessage unchanged, so an exception with no message gives a dialog with no
        // message body.
        return getErrorAlert(context, error.getMessage());
    }

    public static void showAlert(@NonNull Context context,
                                 @Nullable String title,
                                 @Nullable String message) {
        showAlert(context, title, message, true, null);
    }

    public static void showErrorAlert(@NonNull Context context,
                                      @NonNull Exception error) {
        showErrorAlert(context, error.getMessage());
    }

    public static AlertDialog getAlert(@NonNull Context context,
                                       @Nullable String title,
                                       @Nullable String message,
                                       boolean cancelable,
                                       @Nullable DialogInterface.OnClickListener onButtonHandler) {
        // Each alert has exactly one positive button. With a null handler the button is still
        // shown and just closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_alert_button_ok, onButtonHandler)
                .setCancelable(cancelable)
                .create();
    }

    public static AlertDialog getErrorAlert(@NonNull Context context,
                                            @Nullable String message) {
        // Same as getAlert except that the title comes from the generic error string resource and
        // the dialog is always cancelable.
        return getAlert(context,
                context.getString(R.string.general_alert_title_error),
                message,
                true,
                null
        );
    }

    public static void showAlert(@NonNull Context context,
                                 @Nullable String title,
                                 @Nullable String message,
                                 boolean cancelable,
                                 @Nullable DialogInterface.OnClickListener onButtonHandler) {
        getAlert(context, title, message, cancelable, onButtonHandler).show();
    }

    public static void showErrorAlert(@NonNull Context context,
                                      String message) {
        showAlert(context,
                context.getString(R.string.general_alert_title_error),
                message,
                true,
                null
        );
    }
    //------------------------------------------------------------------------------------------------
    //endregion

    //region Checkings / Validation
    //------------------------------------------------------------------------------------------------
    public static boolean isInGracePeriod(@NonNull Context context) {
        // 432000 seconds is 5 × 24 × 3600.
        final long FIVE_DAYS_IN_SECONDS = 432000;

        return InAppPurchaseHelper.isInGracePeriod(context, FIVE_DAYS_IN_SECONDS);
    }

    public static boolean hasSubscriptions(@NonNull Context context) {
        Const.SubscriptionMigrationPhase phase =
                com.renmevel.ashley.data.Settings.getInstance().getSubscriptionMigrationPhase(context);

        // In the Default phase the answer comes from versions. Subscriptions count as present when
        // compareTo reports the current version as not below the version in the
        // first_subscription_version resource.
        if (phase == Const.SubscriptionMigrationPhase.Default) {
            Version subscriptionsStartedVersion = getFirstSubscriptionVersion(context);
            // A null first-subscription version means no subscriptions.
            if (subscriptionsStartedVersion == null)
                return false;

            return getCurrentVersion().compareTo(subscriptionsStartedVersion) >= 0;
        } else {
            // In any other phase the result is true only for AfterSubscriptions.
            return phase == Const.SubscriptionMigrationPhase.AfterSubscriptions;
        }
    }

    public static boolean isBuildAutomationTesting() {
        return false;
    }

    /**
     * Equal first-install and last-update times mean the package has not been updated since it was
     * installed. A failed package lookup is printed and treated as not a first install.
     */
    public static boolean isFirstInstall(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
    //------------------------------------------------------------------------------------------------
    //endregion

    //region Common
    //------------------------------------------------------------------------------------------------
    public static String readAll(java.io.InputStream is) throws java.io.IOException {
        // Copies the stream in 1024-byte chunks until read returns no bytes, then decodes the
        // bytes with the platform default charset. The stream is left open for the caller.
        java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = is.read(buffer)) > 0) {
            byteStream.write(buffer, 0, length);
        }

        return byteStream.toString();
    }

    public static void vibrateIfNeeded(@NonNull Context context) {
        if (com.renmevel.ashley.data.Settings.getInstance().hasHapticFeedback(context)) {
            // Runs only when haptic feedback is enabled in Settings. API 26 (O) and later use a
            // one-shot VibrationEffect at default amplitude; older releases use the duration-only
            // vibrate call. Both last Const.VIBETIMING.
            int version = android.os.Build.VERSION.SDK_INT;
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (version >= android.os.Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(Const.VIBETIMING, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(vibrationEffect);
            } else {
                vibrator.vibrate(Const.VIBETIMING);
            }
        }
    }
    //------------------------------------------------------------------------------------------------
    //endregion

    //region Getters
    //------------------------------------------------------------------------------------------------
    private static void onBuyClicked(Activity activity, DialogInterface di, int id) {
        final String mLink = "http://market.android.com/details?id=";
        // Adds the package name to the store link so it opens this app's own listing.
        activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(mLink + activity.getPackageName()))
        );
    }

    private static void onQuitClicked(Activity activity, DialogInterface di) {
        // Finishing the activity closes the screen that showed the license dialog.
        activity.finish();
    }

    @NonNull
    public static LicenseChecker checkLicense(@NonNull Context context,
                                              @NonNull LicenseCheckerCallback licenseCheckerCallback) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator aesObfuscator = new AESObfuscator(Const.SALT, context.getPackageName(), deviceId);
        LicensePolicy policy = new LicensePolicy(context, aesObfuscator);

        LicenseChecker checker = new LicenseChecker(context,
                policy,
                "YOUR_BASE64_LICENSE_PUBLIC_KEY");

        // The check starts right away and reports its result to the callback. The checker is
        // returned so the caller keeps a handle to it.
        checker.checkAccess(licenseCheckerCallback);

        return checker;
    }

    @NonNull
    public static Dialog createLicenseFailureDialog(@NonNull Activity activity) {
        // The dialog cannot be cancelled. The positive button opens the store listing and the
        // negative button only dismisses. Any dismissal, including the one after Buy is tapped,
        // runs onQuitClicked and finishes the activity.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, (dialog, which) -> onBuyClicked(activity, dialog, which))
                .setNegativeButton(R.string.quit_button, null)
                .setCancelable(false)
                .setOnDismissListener(dialog -> onQuitClicked(activity, dialog))
                .create();
    }

    /**
     * Walks up from the view, checking the view itself first, to the nearest BBLayout. If none
     * appears before the window root, the root itself is returned, so callers that cast the result
     * to BBLayout need one in the parent chain.
     */
    public static View findRootView(View view) {
        View rootView = view.getRootView();
        View current = view;

        while (current != rootView) {
            if (current instanceof BBLayout) {
                return current;
            }

            current = (View) current.getParent();
        }

        return current;
    }

    public static Exception getApiForcedError(@NonNull Context context) {
        return new Exception(context.getString(R.string.alert_message_api_forced_error));
    }

    public static AppException getAppException(@NonNull Context context,
                                               @NonNull Exception exception) {
        // An AppException passes through unchanged and keeps its own title.
        if (exception instanceof AppException)
            return (AppException) exception;

        String alertTitle = context.getString(R.string.general_alert_title_error);
        // When no network is available, the offline message replaces the original one whatever the
        // error was.
        if (!Util.isNetworkAvailable(context)) {
            String message = context.getString(R.string.alert_message_network_offline_base);
            return new AppException(alertTitle, message);
        }
        // Otherwise the exception's localized message is shown under the generic error title.
        return new AppException(alertTitle, exception.getLocalizedMessage());
    }

    public static Version getCurrentVersion() {
        // The current version is fixed in code, not read from the installed package.
        return Version.newVersion("10.4.6");
    }

    public static Version getFirstSubscriptionVersion(@NonNull Context context) {
        return Version.newVersion(context.getString(R.string.first_subscription_version));
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfiguration(@NonNull Context context) {
        try {
            // A stored configuration is used when it is non-null. A null result or any exception,
            // which is recorded to Crashlytics, falls back to the configuration built from
            // resources, so this method never returns null.
            Configuration configuration = com.zenvavo.inapppurchasemanager.data.Settings.getInstance().getConfiguration(context);
            if (configuration != null)
                return configuration;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return getInAppPurchaseManagerConfigurationFromResources(context);
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfigurationFromResources(@NonNull Context context) {
        // In-App purchases
        String[] productsOneTime = context.getResources().getStringArray(R.array.one_time_product_ids);
        String[] productsSubscription = context.getResources().getStringArray(R.array.subscription_product_ids);

        String[] productListingProductsOneTime = context.getResources().getStringArray(R.array.one_time_product_listing_product_ids);
        String[] productListingProductsSubscription = context.getResources().getStringArray(R.array.subscription_product_listing_product_ids);

        // Gathers country codes from every installed locale and keeps only alphabetic ones, which
        // drops empty codes and numeric region codes such as 419. The TreeSet removes duplicates
        // and sorts the codes.
        Set<String> countryCodes = new TreeSet<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            String countryCode = locale.getCountry();
            if (StringUtils.isAlpha(countryCode)) {
                countryCodes.add(countryCode);
            }
        }

        List<Country> countries = new ArrayList<>();
        for (String countryCode : countryCodes) {
            // Every country gets the Optional postcode type.
            countries.add(new Country(countryCode, com.zenvavo.inapppurchasemanager.Const.PostcodeType.Optional));
        }

        List<Product> products = new ArrayList<>();
        // The product list holds the one-time IDs first, then the subscription IDs; duplicate IDs
        // are kept.
        for (String productId : productsOneTime) {
            products.add(new Product(productId, com.zenvavo.inapppurchasemanager.Const.PurchaseType.OneTime));
        }
        for (String productId : productsSubscription) {
            products.add(new Product(productId, com.zenvavo.inapppurchasemanager.Const.PurchaseType.Subscription));
        }

        List<Product> productsListingOneTime = new ArrayList<>();
        for (String productId : productListingProductsOneTime) {
            productsListingOneTime.add(new Product(productId, com.zenvavo.inapppurchasemanager.Const.PurchaseType.OneTime));
        }

        List<Product> productsListingSubscription = new ArrayList<>();
        for (String productId : productListingProductsSubscription) {
            productsListingSubscription.add(new Product(productId, com.zenvavo.inapppurchasemanager.Const.PurchaseType.Subscription));
        }

        // The listing map is keyed by each purchase type's apiName and holds one list per type.
        Map<String, List<Product>> productsListing = new TreeMap<>();
        productsListing.put(com.zenvavo.inapppurchasemanager.Const.PurchaseType.OneTime.apiName, productsListingOneTime);
        productsListing.put(com.zenvavo.inapppurchasemanager.Const.PurchaseType.Subscription.apiName, productsListingSubscription);

        return new Configuration(countries, products, productsListing);
    }

    public static Product getLegacyAccessProduct(@NonNull Context context) {
        String productId = context.getString(R.string.legacy_access_product_id);

        // Callers get null when the legacy product ID resource is null or empty.
        return !Util.nullOrEmpty(productId)
                ? new Product(productId, com.zenvavo.inapppurchasemanager.Const.PurchaseType.OneTime)
                : null;
    }
    //------------------------------------------------------------------------------------------------
    //endregion
}

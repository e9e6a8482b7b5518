/*
 * Shows a debug screen of preferences that display the current subscription and legacy-access
 * state and let a tester change a few values. The activity hosts SettingsFragment, which inflates
 * the preference XML, fills in each found preference's summary once at creation, and wires up
 * listeners. The summaries come from the app's Settings, the purchase library's Settings and
 * receipt, and InAppPurchaseHelper. Choosing a migration phase sets the activity result with a
 * flag saying whether the phase differs from the one read at creation. The purchase entry runs
 * product validation and then payment, and the sign-up time-out entry writes a parsed long back to
 * Settings.
 */
package com.renmevel.ashley.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.SkuDetails;
import com.renmevel.ashley.R;
import com.renmevel.ashley.data.Settings;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DebugSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_settings);

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing fragment, and replacing it again would throw that instance away
        // for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        // Shows the up arrow; onOptionsItemSelected below handles it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as back, so it finishes this activity and hands over any result
        // set by onMigrationPhaseChanged.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the whole screen in onCreatePreferences; the remaining methods are listeners and
     * helpers it installs.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_debug, rootKey);
            Context context = getContext();
            // Without a context the preferences are inflated, but no summary or listener is set.
            if (context == null) {
                return;
            }

            // Any exception below is recorded with Crashlytics, and every step after the failing
            // one is skipped, so later preferences keep their XML defaults.
            try {
                // The phase is read once here and captured by the change listener. Every later
                // choice is compared with this starting phase, not with the previous choice.
                com.renmevel.ashley.Const.SubscriptionMigrationPhase currentSubscriptionMigrationPhase = Settings.getInstance()
                        .getSubscriptionMigrationPhase(context);
                // A null product here disables the purchase entry further down.
                Product legacyAccessProduct = Helper.getLegacyAccessProduct(context);

                Settings settings = Settings.getInstance();
                com.zenvavo.inapppurchasemanager.data.Settings inAppSettings = com.zenvavo.inapppurchasemanager.data.Settings.getInstance();
                Configuration configuration = Helper.getInAppPurchaseManagerConfiguration(context);
                Receipt receipt = inAppSettings.getReceipt(context);

                // findPreference returns null for a key that is not in the XML. Each block below
                // checks for null, so a missing entry is simply skipped.
                Preference configurationUpdateDatePreference = findPreference(
                        getString(R.string.pref_configuration_update_date));
                Preference expirationDateForLastShownGracePeriodWarningPreference = findPreference(
                        getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning));
                Preference expirationDateForLastShownExpirationWarningPreference = findPreference(
                        getString(R.string.pref_expiration_date_for_last_shown_expiration_warning));
                Preference subscriptionProductListingPreference = findPreference(
                        getString(R.string.pref_subscription_product_listing));
                Preference hasSubscribedPreference = findPreference(
                        getString(R.string.pref_has_subscribed));
                Preference expirationDatePreference = findPreference(
                        getString(R.string.pref_expiration_date));
                Preference autoRenewPreference = findPreference(
                        getString(R.string.pref_is_auto_renew));
                Preference legacyUserPreference = findPreference(
                        getString(R.string.pref_is_legacy_user));
                Preference legacyInstallPreference = findPreference(
                        getString(R.string.pref_is_legacy_install));
                Preference hasLegacyInAppPurchasePreference = findPreference(
                        getString(R.string.pref_has_legacy_in_app_purchase));
                Preference hasLegacyAccessPreference = findPreference(
                        getString(R.string.pref_has_legacy_access));
                ListPreference subscriptionMigrationPhasePreference = findPreference(
                        getString(R.string.pref_subscription_migration_phase));
                Preference purchaseLegacyAccessPreference = findPreference(
                        getString(R.string.pref_purchase_legacy_access));
                EditTextPreference legacyAccessSignUpTimeOutPreference = findPreference(
                        getString(R.string.pref_legacy_access_sign_up_time_out));

                if (configurationUpdateDatePreference != null) {
                    configurationUpdateDatePreference.setSummary(
                            formatDate(inAppSettings.getConfigurationUpdateDate(context)));
                }

                if (expirationDateForLastShownGracePeriodWarningPreference != null) {
                    expirationDateForLastShownGracePeriodWarningPreference.setSummary(
                            formatDate(settings.getExpirationDateForLastShownGracePeriodWarning(context)));
                }

                if (expirationDateForLastShownExpirationWarningPreference != null) {
                    expirationDateForLastShownExpirationWarningPreference.setSummary(
                            formatDate(settings.getExpirationDateForLastShownExpirationWarning(context)));
                }

                // Joins the subscription product names with ", ", so products "a" and "b" show "a,
                // b". A listing with no products shows the text "null".
                if (subscriptionProductListingPreference != null) {
                    List<String> names = new ArrayList<>();
                    for (Product p : configuration.getProductListing(Const.PurchaseType.Subscription.apiName)) {
                        names.add(p.getName());
                    }
                    String text = !Util.nullOrEmpty(names) ? Util.join(names, ", ") : "null";
                    subscriptionProductListingPreference.setSummary(text);
                }

                if (hasSubscribedPreference != null) {
                    // A missing receipt shows "false", the same as a receipt that has not
                    // subscribed.
                    hasSubscribedPreference.setSummary(String.valueOf(
                            receipt != null && receipt.hasSubscribed()));
                }

                if (expirationDatePreference != null) {
                    expirationDatePreference.setSummary(
                            formatDate(InAppPurchaseHelper.getExpirationDate(context)));
                }

                if (autoRenewPreference != null) {
                    autoRenewPreference.setSummary(String.valueOf(
                            InAppPurchaseHelper.isAutoRenew(context)));
                }

                if (legacyUserPreference != null) {
                    legacyUserPreference.setSummary(String.valueOf(
                            InAppPurchaseHelper.isLegacyUser(context)));
                }

                if (legacyInstallPreference != null) {
                    legacyInstallPreference.setSummary(String.valueOf(
                            InAppPurchaseHelper.isLegacyInstall(context)));
                }

                if (hasLegacyInAppPurchasePreference != null) {
                    hasLegacyInAppPurchasePreference.setSummary(String.valueOf(
                            InAppPurchaseHelper.hasLegacyInAppPurchase(context)));
                }

                if (hasLegacyAccessPreference != null) {
                    hasLegacyAccessPreference.setSummary(String.valueOf(
                            InAppPurchaseHelper.hasApplicationLegacyAccess(context)));
                }

                if (subscriptionMigrationPhasePreference != null) {
                    // The listener always returns true, so the ListPreference keeps the chosen
                    // value.
                    subscriptionMigrationPhasePreference.setOnPreferenceChangeListener((p, newValue) -> onMigrationPhaseChanged(
                            currentSubscriptionMigrationPhase, p, newValue));
                }

                if (purchaseLegacyAccessPreference != null) {
                    if (legacyAccessProduct == null) {
                        purchaseLegacyAccessPreference.setEnabled(false);
                        purchaseLegacyAccessPreference.setSummary(
                                getString(R.string.screen_debug_settings_purchase_legacy_access_summary_not_configured));
                    } else {
                        purchaseLegacyAccessPreference.setOnPreferenceClickListener(
                                createProductClickListener(legacyAccessProduct));
                    }
                }

                if (legacyAccessSignUpTimeOutPreference != null) {
                    // The stored time-out is put into the field so that the edit dialog opens with
                    // the current value.
                    long signUpTimeOut = Settings.getInstance()
                            .getLegacyAccessSignUpTimeOut(requireContext());
                    legacyAccessSignUpTimeOutPreference.setText(String.valueOf(signUpTimeOut));
                    legacyAccessSignUpTimeOutPreference.setOnPreferenceChangeListener((p, newValue) -> onSignUpTimeOutChanged(
                            p, newValue));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

        private String formatDate(Date date) {
            // Treats a time at or before the epoch as unset; for example, new Date(0) shows
            // "null".
            return date.getTime() > 0 ? date.toString() : "null";
        }

        private Preference.OnPreferenceClickListener createProductClickListener(Product product) {
            return (p) -> onProductClicked(product, p);
        }

        private boolean onProductClicked(Product product, Preference p) {
            // Passes the application context to InAppPurchaseManager.getInstance, because it
            // outlives this fragment.
            Context context = p.getContext().getApplicationContext();
            String productName = product.getName();
            Const.PurchaseType purchaseType = product.getPurchaseType();
            List<String> productNames = Collections.singletonList(productName);
            InAppPurchaseManager inAppPurchaseManager = InAppPurchaseManager.getInstance(context);
            // Payment is requested only from the validation callback, after validation reports
            // back. Returning true marks the click as handled.
            inAppPurchaseManager.requestProductValidation(purchaseType, productNames, (productDetailsList, error) -> requestPaymentAfterValidation(inAppPurchaseManager, productDetailsList, error));
            return true;
        }

        private void requestPaymentAfterValidation(InAppPurchaseManager inAppPurchaseManager, List<SkuDetails> productDetailsList, Exception error) {
            // A validation error ends the flow with no message to the user.
            if (error != null) {
                return;
            }
            // The request named one product, so the first details entry is taken as that product.
            SkuDetails productDetails = productDetailsList.get(0);
            // requireActivity needs the fragment to still be attached when the callback runs;
            // otherwise it throws IllegalStateException.
            inAppPurchaseManager.requestProductPayment(requireActivity(), productDetails);
        }

        private boolean onMigrationPhaseChanged(com.renmevel.ashley.Const.SubscriptionMigrationPhase currentSubscriptionMigrationPhase, Preference p, Object newValue) {
            Activity activity = getActivity();

            if (activity != null) {
                // The entry value must exactly match an enum constant name, or valueOf throws
                // IllegalArgumentException.
                com.renmevel.ashley.Const.SubscriptionMigrationPhase newSubscriptionMigrationPhase = com.renmevel.ashley.Const.SubscriptionMigrationPhase.valueOf((String) newValue);
                Intent intent = new Intent();
                // For example, starting in phase X and picking Y gives true; picking X again
                // afterwards replaces the result with false.
                intent.putExtra("CHANGED_SUBSCRIPTION_MIGRATION_PHASE", currentSubscriptionMigrationPhase != newSubscriptionMigrationPhase);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            // Returns true even without an activity, so the chosen value is still saved.
            return true;
        }

        /**
         * The text must parse as a decimal long; other text is refused and the preference keeps
         * its old text. The value is written to Settings as well, and returning true also lets the
         * preference keep the text.
         */
        private boolean onSignUpTimeOutChanged(Preference p, Object newValue) {
            long newSignUpTimeOut;
            try {
                // For example, "30" gives 30, while "30s" or an empty text is refused.
                newSignUpTimeOut = Long.parseLong((String) newValue);
            } catch (NumberFormatException e) {
                return false;
            }
            Settings.getInstance().setLegacyAccessSignUpTimeOut(requireContext(), newSignUpTimeOut);
            return true;
        }
    }
}

/*
 * Base screen for the app's main activities: it gates start-up on a legacy license check or an
 * existing subscription, waits for receipt validation, loads a remote welcome-page config, and
 * then enforces subscription status. Control runs onCreate → license callback or
 * onLicenseCheckPassed → receipt-validation observer → fetchWelcomeConfig → onWelcomeConfigLoaded
 * → markWelcomeScreenComplete, which ends in checkSubscriptionStatus. That final check acts only
 * when the resumed, welcome-complete and receipt-validated flags are all true and the subscription
 * screen is closed. Because it is called from onResume, from receipt-validation changes and from
 * welcome completion, whichever of these happens last triggers it. The drawer handlers open
 * screens or links and then close the drawer.
 */
package com.renmevel.ashley.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.Const;
import com.renmevel.ashley.R;
import com.renmevel.ashley.utility.Helper;
import com.renmevel.ashley.utility.RatingRequest;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.util.Util;
import com.zenvavo.util.volley.ResponseListener;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Subclasses must assign _drawer before any drawer handler runs and must include a view with id
 * mysubscription, because updateMenuItemsForLegacyOrSubscriber calls setVisibility on the result
 * of findViewById directly.
 */
public abstract class BaseMainActivity extends BaseActivity {

    /**
     * These codes must stay distinct from the Const.RETURN_* request codes that this class also
     * uses with startActivityForResult and onActivityResult.
     */
    protected static final class RequestCode {
        public static final int WELCOME_SCREEN = 9001;
        public static final int SUBSCRIPTION_SCREEN = 9002;
    }

    /**
     * fetchWelcomeConfig always passes exactly one non-null argument: either a config with a null
     * exception, or a null config with the error that stopped it.
     */
    private interface WelcomeConfigCallback {
        void onResult(WelcomeConfig config, Exception exception);
    }

    /**
     * The pages are already filtered for the current user type. A frequency of 2 shows the welcome
     * screen every time, 1 shows it once per version, and any other value never triggers it
     * automatically.
     */
    private class WelcomeConfig {
        public int frequency;
        public ArrayList<String> pages;

        public WelcomeConfig(int frequency, ArrayList<String> pages) {
            this.frequency = frequency;
            this.pages = pages;
        }
    }

    /**
     * The license check result can arrive off the main thread, so both outcomes hop to the UI
     * thread with runOnUiThread before touching the activity.
     */
    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int policyReason) {
            runOnUiThread(BaseMainActivity.this::onLicenseCheckPassed);
        }

        @Override
        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            runOnUiThread(this::showLicenseFailureDialog);
        }

        @Override
        public void applicationError(int errorCode) {
            // An error while checking is handled exactly like a denial, so the user sees the
            // license failure dialog in both cases.
            dontAllow(errorCode);
        }

        private void showLicenseFailureDialog() {
            Helper.createLicenseFailureDialog(BaseMainActivity.this).show();
        }
    }

    protected DrawerLayout _drawer;
    /**
     * This starts true so that checks run between onCreate and the first onResume are not blocked;
     * onPause clears it so that async results arriving in the background show no dialogs.
     */
    protected boolean _isResumed = true;

    /**
     * This caches the fetched config. Null means it must be fetched again; it stays null after a
     * failed fetch, so a later trigger retries.
     */
    private WelcomeConfig welcomeConfig;
    /**
     * This stops checkSubscriptionStatus from launching a second subscription screen.
     * onActivityResult clears it before onResume runs, so the status is re-evaluated as soon as
     * the screen closes.
     */
    private boolean isSubscriptionScreenOpen = false;

    // The license checker for the legacy application license
    private LicenseChecker licenseChecker = null;

    // These vars must both be set to true before showing subscription or grace period warnings
    protected boolean _isWelcomeScreenComplete = false;
    protected boolean _isReceiptValidationComplete = false;

    /**
     * This is held per activity instance, so a recreated activity can prompt again.
     */
    private boolean isLegacyAccessPromptShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatingRequest.startRatingRequestTimerIfNeeded(getBaseContext());

        // Subscribers and automation-test builds skip the license check and go straight to
        // onLicenseCheckPassed. Everyone else continues only once LicenseCallback.allow fires.
        boolean isSubscriber = Helper.hasSubscriptions(this);

        // Return if not automation testing and the user is not a subscriber
        if (!isSubscriber && !Helper.isBuildAutomationTesting()) {
            // Check if the user is eligible for a license to the legacy app
            checkLicense();
            return;
        }
        onLicenseCheckPassed();
    }

    @Override
    protected void onDestroy() {
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Setting this false here makes checkSubscriptionStatus return early until onResume runs
        // it again.
        _isResumed = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _isResumed = true;

        // This re-evaluates status on every return to the foreground, including after the
        // subscription screen closes.
        checkSubscriptionStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Const.RETURN_HELP:
            case Const.RETURN_TAPE:
                RatingRequest.showRatingRequestIfEligible(this);
                break;
            case RequestCode.WELCOME_SCREEN:
                // Any result code counts as completion, so backing out of the welcome screen also
                // opens the subscription gate.
                markWelcomeScreenComplete();
                break;
            case RequestCode.SUBSCRIPTION_SCREEN:
                isSubscriptionScreenOpen = false;
                updateMenuItemsForLegacyOrSubscriber();
                // Forget the config so it is fetched again
                welcomeConfig = null;
                break;
        }
    }

    private void onLicenseCheckPassed() {
        Timber.d("onLicenseCheckPassed()");

        // In automation builds the receipt observer is never registered, so
        // _isReceiptValidationComplete stays false and the subscription check never proceeds.
        if (Helper.isBuildAutomationTesting()) {
            return;
        }

        boolean isSubscriber = Helper.hasSubscriptions(this);
        if (!isSubscriber) {
            try {
                // Reaching this point without a subscription means the legacy license was allowed,
                // so the install is recorded as legacy. A failure is only reported and does not
                // stop start-up.
                Settings.getInstance().setIsLegacyInstall(this, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        // The cast requires the application class to be AshleyApplication. Observing with this
        // activity as lifecycle owner ties delivery of validation changes to the activity's
        // lifecycle.
        AshleyApplication ashleyApplication = (AshleyApplication) getApplicationContext();

        // Wait for receipt validation before the app can proceed.
        ashleyApplication.getIsReceiptValidationComplete()
            .observe(this, this::onReceiptValidationChanged);
    }

    /**
     * This formats the date with the default locale's date format before inserting it into the
     * grace-period message.
     */
    private String getGracePeriodWarningMessage(Date expirationDate) {
        DateFormat df = DateFormat.getDateInstance();
        String dateString = df.format(expirationDate);
        return getString(R.string.warning_subscription_in_grace_period_format, dateString);
    }

    private void onReceiptValidationChanged(Boolean isComplete) {
        Timber.d("isReceiptValidationComplete == %s", isComplete);

        // Users without subscriptions do not wait for validation before the welcome config is
        // fetched. Subscribers fetch only once validation reports complete.
        _isReceiptValidationComplete = isComplete;

        // Show the welcome screen if needed
        if (_isReceiptValidationComplete || !Helper.hasSubscriptions(this)) {
            // Fetch only if we don't already have the config
            if (welcomeConfig == null) {
                // The config is fetched only when none is cached.
                fetchWelcomeConfig(this::onWelcomeConfigLoaded);
            }
        }

        // This runs on every change; the flags inside the check decide whether anything happens.
        checkSubscriptionStatus();
        if (_isReceiptValidationComplete) {
            // The menu depends on legacy status, which is read only after validation completes.
            updateMenuItemsForLegacyOrSubscriber();
        }
    }

    /**
     * A failed load is treated as having nothing to show, so the subscription gate is not held up
     * by network errors.
     */
    private void onWelcomeConfigLoaded(WelcomeConfig welcomeConfig, Exception e) {
        if (e != null) {
            e.printStackTrace();
            // If there was an error loading the config, we can just mark the screen complete
            // and pretend there is nothing to show
            markWelcomeScreenComplete();
            return;
        }

        this.welcomeConfig = welcomeConfig;
        // If the screen was launched, completion waits for the WELCOME_SCREEN result in
        // onActivityResult; otherwise it completes immediately.
        boolean hasShownWelcomeScreen = showWelcomeScreenIfNeeded();
        if (!hasShownWelcomeScreen) {
            markWelcomeScreenComplete();
        }
    }

    /**
     * Nothing in this class sets the flag back to false, so the welcome gate stays open for the
     * rest of this activity instance.
     */
    private void markWelcomeScreenComplete() {
        _isWelcomeScreenComplete = true;
        checkSubscriptionStatus();
    }

    private void fetchWelcomeConfig(WelcomeConfigCallback callback) {
        // The settings page resource fills the placeholder in the welcome base URL format to give
        // the config endpoint.
        String baseUrl = String.format(getString(R.string.welcome_base_url), getString(R.string.welcome_settings_page));

        ResponseListener listener = new ResponseListener() {
            public void handleResponse(JSONObject response, VolleyError error) {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }

                try {
                    // User status is read when the response arrives, so the page filter reflects
                    // the latest purchase state.
                    boolean isSubscriber = Helper.hasSubscriptions(getApplicationContext());
                    boolean isLegacy = InAppPurchaseHelper.isLegacyUser(getApplicationContext());
                    boolean hasSubscribed = InAppPurchaseHelper.hasSubscribed(getApplicationContext());

                    // Load the frequency
                    int frequency = response.getInt(getString(R.string.welcome_screen_frequency_key));

                    // Load the page urls
                    JSONArray pageTypes = response.getJSONArray(getString(R.string.welcome_screen_pages_key));
                    ArrayList<String> pageUrls = new ArrayList<>();
                    for (int i = 0; i < pageTypes.length(); i++) {
                        JSONObject pageType = pageTypes.getJSONObject(i);
                        String url = pageType.getString(getString(R.string.welcome_screen_page_url_key));
                        int userType = pageType.getInt(getString(R.string.welcome_screen_page_type_key));
                        // Type 0 is shown to everyone; types 1–3 are shown only to subscribers,
                        // depending on legacy and subscription history. For example, a non-legacy
                        // subscriber with hasSubscribed true and page types [0, 2, 3] keeps types
                        // 0 and 2 and drops 3. Unknown types are dropped.
                        boolean canShowPage = userType == 0
                            || (isSubscriber && (
                                    (userType == 1 && isLegacy)
                                    || (userType == 2 && !isLegacy)
                                    || (userType == 3 && !hasSubscribed && !isLegacy)
                            )
                        );
                        if (canShowPage) {
                            pageUrls.add(url);
                        }
                    }

                    WelcomeConfig welcomeConfig = new WelcomeConfig(frequency, pageUrls);
                    callback.onResult(welcomeConfig, null);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    callback.onResult(null, e);
                }
            }

            // One listener object serves as both the success and the error listener, so every
            // outcome is routed through handleResponse.
            @Override
            public void onResponse(Object response, VolleyError error) {
                handleResponse((JSONObject) response, error);
            }
        };

        // No request body is sent, so the JSON request is a GET of the config endpoint.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
            Request.Method.GET, baseUrl, null, listener, listener);

        // Add the request to the RequestQueue.
        com.zenvavo.util.volley.RequestQueue.getInstance(this).add(jsObjRequest);
    }

    public void openDrawerMenu() {
        _drawer.openDrawer(Gravity.LEFT);
    }

    public void closeDrawerMenu() {
        _drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * Each drawer handler launches its target and then closes the drawer.
     */
    public void pressedAbout(View v) {
        Intent intent = new Intent(getBaseContext(), FlipsideView.class);
        startActivity(intent);
        closeDrawerMenu();
    }

    public void pressedDemoVideos(View v) {
        String url = getString(R.string.youtube_playlist_link);
        openExternalUrl(url);
        closeDrawerMenu();
    }

    public void pressedContactUs(View v) {
        String url = getString(R.string.contact_us_link);
        openExternalUrl(url);
        closeDrawerMenu();
    }

    public void pressedPreferences(View v) {
        Intent prefs = new Intent(getBaseContext(), Preferences.class);
        // This is launched for a result under Const.RETURN_PREFERENCES, which onActivityResult
        // does not handle.
        startActivityForResult(prefs, Const.RETURN_PREFERENCES);
        closeDrawerMenu();
    }

    public void pressedHelp(View v) {
        Intent help = new Intent(getBaseContext(), HelpView.class);
        // Returning from help can trigger the rating request in onActivityResult.
        startActivityForResult(help, Const.RETURN_HELP);
        closeDrawerMenu();
    }

    public void pressedMySubscriptions(View v) {
        // The store's subscription management page opens in whichever app handles the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_subscriptions_url)));
        startActivity(browserIntent);
        closeDrawerMenu();
    }

    public void pressedCalculatedCom(View v) {
        String url = getString(R.string.calculated_com_link);
        openExternalUrl(url);
        closeDrawerMenu();
    }

    public void pressedOtherCIApps(View v) {
        String url = getString(R.string.other_ci_apps_link);
        openExternalUrl(url);
        closeDrawerMenu();
    }

    public void pressedLikeUs(View v) {
        try {
            // The market scheme needs a store app. If no activity handles it,
            // ActivityNotFoundException triggers the fallback to the web listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void pressedSavedFiles(View v) {
        Intent intent = new Intent(getBaseContext(), ListTape.class);
        startActivity(intent);
        closeDrawerMenu();
    }

    @SuppressLint("MissingPermission")
    public void pressedWelcome(View v) {
        // A cached config is shown directly. A manual press ignores the frequency rule and always
        // shows the pages.
        if (welcomeConfig != null) {
            showWelcomeScreen();
        }
        else {
            // The view's context is captured for the network check that runs when the fetch
            // finishes.
            Context context = v.getContext();
            fetchWelcomeConfig((config, e) -> onWelcomeConfigLoadedFromPress(context, config, e));
        }
        closeDrawerMenu();
    }

    private void onWelcomeConfigLoadedFromPress(Context context, WelcomeConfig config, Exception e) {
        if (e != null) {
            // If there was an error loading the config, let's tell the user so they can try again
            if (!Util.isNetworkAvailable(context)) {
                String message = getString(R.string.alert_message_network_offline_base);
                e = new Exception(message);
            }
            Helper.showErrorAlert(this, e);
            return;
        }

        welcomeConfig = config;
        showWelcomeScreen();
    }

    protected void resetPreferencesIfNeeded() {
        com.renmevel.ashley.data.Settings settings = com.renmevel.ashley.data.Settings.getInstance();
        // This runs once per version and is skipped on a first install, where there is nothing to
        // reset.
        if (!Helper.isFirstInstall(this) && !settings.hasResetPreferencesForThisVersion(this)) {
            resetPreferences();

            // These two settings are written back to their resource defaults after the clear. The
            // per-version flag is set last so the reset does not repeat.
            settings.setHapticFeedback(this, getResources().getBoolean(R.bool.pref_haptic_feedback_default));
            settings.setFXMode(this, getResources().getBoolean(R.bool.pref_fx_mode_default));
            settings.setHasResetPreferencesForThisVersion(this, true);
        }
    }

    private void resetPreferences() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        prefs.clear();
        // commit writes synchronously, so the preferences are cleared before the settings writes
        // that follow in resetPreferencesIfNeeded.
        prefs.commit();
        Helper.showAlert(
                this,
                getString(R.string.factory_reset_message_title),
                getString(R.string.factory_reset_message_text, getString(R.string.app_name))
        );
    }

    protected void showWelcomeScreen() {
        ArrayList<String> pages = new ArrayList<>();
        // Without a config, an empty page list is sent rather than null.
        if (welcomeConfig != null && welcomeConfig.pages != null) {
            pages = welcomeConfig.pages;
        }

        Intent intent = new Intent(this, Notification.class);
        intent.putStringArrayListExtra("WELCOME_PAGES", pages);
        startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
    }

    protected boolean showWelcomeScreenIfNeeded() {
        com.renmevel.ashley.data.Settings settings = com.renmevel.ashley.data.Settings.getInstance();
        boolean hasShownWelcomeForThisVersion = settings.hasShownWelcomeForThisVersion(this);
        boolean shouldShowWelcome = false;
        // With frequency 1 and the flag already set for this version, nothing is shown and false
        // is returned; frequency 2 shows every time.
        if (welcomeConfig.frequency == 2 || (welcomeConfig.frequency == 1 && !hasShownWelcomeForThisVersion)) {
            // The flag is set before launching, so the screen counts as shown even if the user
            // leaves it early.
            settings.setHasShownWelcomeForThisVersion(this, true);
            shouldShowWelcome = true;
            showWelcomeScreen();
        }
        return shouldShowWelcome;
    }

    protected void updateMenuItemsForLegacyOrSubscriber() {
        boolean isLegacy = InAppPurchaseHelper.isLegacyUser(this);
        // Legacy users do not see the subscription menu item.
        int visibility = isLegacy ? View.GONE : View.VISIBLE;
        findViewById(R.id.mysubscription).setVisibility(visibility);
    }

    private void onSubscriptionPromptConfirmed(DialogInterface dialog, int which) {
        openSubscriptionScreen();
    }

    private void onLegacyAccessAccepted(DialogInterface dialog, int which) {
        openLegacyAccessSignIn();
    }

    private void showLegacyAccessDialog() {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.alert_add_legacy_access_title))
            .setMessage(getString(R.string.alert_add_legacy_access_message))
            .setPositiveButton(R.string.legacy_user_terms_accept_button, this::onLegacyAccessAccepted)
            .setNegativeButton(getString(R.string.cancel), null)
            .setCancelable(false)
            .show();
    }

    private void openLegacyAccessSignIn() {
        Intent intent = new Intent(this, ApplicationLegacyAccessSignInActivity.class);
        startActivity(intent);
    }

    private void openSubscriptionScreen() {
        isSubscriptionScreenOpen = true;
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivityForResult(intent, RequestCode.SUBSCRIPTION_SCREEN);
    }

    private void checkSubscriptionStatus() {
        // Every gate must pass. A false value from any of the other callers simply defers the
        // check to the next trigger.
        if (!_isResumed ||
                !_isWelcomeScreenComplete ||
                !_isReceiptValidationComplete ||
                !Helper.hasSubscriptions(this) ||
                Helper.isBuildAutomationTesting() ||
                isSubscriptionScreenOpen) {
            return;
        }

        com.renmevel.ashley.data.Settings settings = com.renmevel.ashley.data.Settings.getInstance();
        boolean isNonExpiringSubscriber = InAppPurchaseHelper.hasApplicationAccess(this);
        boolean isInGracePeriod = Helper.isInGracePeriod(this);

        // Users with application access or in a grace period are not sent to the subscription
        // screen. At most they get a warning or the legacy prompt.
        if (isNonExpiringSubscriber || isInGracePeriod) {
            if (isInGracePeriod) {
                try {
                    // Get the expiration date for the last time we showed a grace period warning
                    Date lastWarningDate = settings.getExpirationDateForLastShownGracePeriodWarning(this);
                    Date currentExpirationDate = InAppPurchaseHelper.getExpirationDate(this);
                    // Check if we have already warned the user for this grace period
                    boolean isDifferentGracePeriod = lastWarningDate.before(currentExpirationDate);
                    boolean isNetworkAvailable = Util.isNetworkAvailable(this);
                    // Only warn while offline
                    if (isDifferentGracePeriod && !isNetworkAvailable) {
                        settings.setExpirationDateForLastShownGracePeriodWarning(this, currentExpirationDate);
                        String alertTitle = getString(R.string.general_alert_title_warning);
                        String alertMessage = getGracePeriodWarningMessage(currentExpirationDate);
                        Helper.showAlert(this, alertTitle, alertMessage, true, null);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
            else if (InAppPurchaseHelper.isLegacyUser(this) &&
                    !InAppPurchaseHelper.hasApplicationLegacyAccess(this) &&
                    !isLegacyAccessPromptShown) {
                // This flag prevents the prompt from showing more than once
                isLegacyAccessPromptShown = true;
                showLegacyAccessDialog();
            }
            return;
        }

        // No access: warn once per expiration, otherwise open the subscription screen
        try {
            // Check the last expiration that we showed a warning for
            Date lastExpirationDateShownForWarning = settings.getExpirationDateForLastShownExpirationWarning(this);
            // Check the current expiration date
            Date currentExpirationDateShownForWarning = InAppPurchaseHelper.getExpirationDate(this);
            // If the expiration has moved since the last warning, the alert is shown and the
            // subscription screen opens only when the user confirms it. Otherwise, or if reading
            // the dates throws, the subscription screen opens directly.
            if (lastExpirationDateShownForWarning.before(currentExpirationDateShownForWarning)) {
                settings.setExpirationDateForLastShownExpirationWarning(this, currentExpirationDateShownForWarning);
                String alertTitle = getString(R.string.general_alert_title_warning);
                String alertMessage = getString(R.string.alert_message_network_offline, getString(R.string.warning_subscription_expired));
                Helper.showAlert(this, alertTitle, alertMessage, false, this::onSubscriptionPromptConfirmed);
                return;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        openSubscriptionScreen();
    }

    private void openExternalUrl(String url) {
        Intent intent = new Intent(getBaseContext(), HelpView.class);
        intent.putExtra("EXTERNAL_URL", url);
        // HelpView is told to treat the link as a video when the URL contains "app/video".
        intent.putExtra("IS_VIDEO", url.contains("app/video"));
        startActivity(intent);
        closeDrawerMenu();
    }

    private void checkLicense() {
        // The checker is kept so that onDestroy can release it.
        licenseChecker = Helper.checkLicense(this, new LicenseCallback());
    }
}

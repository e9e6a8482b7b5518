/*
 * Runs the legacy-access flows from the Preferences screen against the API stub server. A
 * preference tap shows a confirmation alert; its positive button makes Preferences start the
 * sign-in or deletion screen for a result. That screen talks to the stub and finishes with
 * RESULT_OK. The test builds the started screen from the very intent Preferences sent, then
 * delivers the result back with that intent so Preferences rebuilds. The stub is started and reset
 * before each test, and any account a test needs is added with addAccount.
 */
package com.renmevel.ashley.activities;

import static com.renmevel.ashley.activities.Screens.pressAlertPositive;
import static com.renmevel.ashley.activities.Screens.tapPreference;
import static com.renmevel.ashley.activities.Screens.waitForAlert;
import static com.renmevel.ashley.activities.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renmevel.ashley.R;
import com.zenvavo.apistub.ApiStubServer;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Creating and deleting legacy access from the preferences, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAccessTest {
    private static final String EMAIL = "pat@example.org";
    private static final String PASSWORD = "secret";

    private final Context context = RuntimeEnvironment.getApplication();
    /** The Intent of the last screen that the preferences started, to answer them with. */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        ApiStubServer.start();
        ApiStubServer.reset();
    }

    /**
     * Sets a field's text as typing would, without key events; the id must name an EditText on
     * that screen.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the screen that the preferences started for a result, with that Intent. */
    private <T extends Activity> T openStarted(Activity from, Class<T> screen, int requestCode) {
        // Takes the next start-for-result without skipping any, so it must be the expected screen
        // with the expected request code. The intent is kept in started so that receiveResult
        // later answers the same request.
        ShadowActivity.IntentForResult intentForResult = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), intentForResult.intent.getComponent().getClassName());
        assertEquals(requestCode, intentForResult.requestCode);
        started = intentForResult.intent;
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static Preferences openPreferences() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    @Test
    public void createLegacyAccess() {
        Preferences preferences = openPreferences();
        // Tapping the creation item shows a confirmation, and only its positive button starts the
        // sign-in screen.
        tapPreference(preferences, R.string.preference_key_create_legacy_access);
        pressAlertPositive();
        ApplicationLegacyAccessSignInActivity signIn = openStarted(preferences,
                ApplicationLegacyAccessSignInActivity.class, Preferences.RequestCode.LEGACY_ACCOUNT_CREATED);

        // No such account yet: the stand-in's refusal shows and the screen stays.
        type(signIn, R.id.legacy_access_username, EMAIL);
        type(signIn, R.id.legacy_access_password, PASSWORD);
        signIn.findViewById(R.id.legacy_access_sign_in).performClick();
        // Waits for an alert showing the stub's invalid-credentials message.
        waitForAlert(ApiStubServer.INVALID_CREDENTIALS);
        assertFalse(signIn.isFinishing());

        // Once the account exists, the same entries sign in and the screen finishes with
        // RESULT_OK.
        ApiStubServer.addAccount(EMAIL, PASSWORD);
        signIn.findViewById(R.id.legacy_access_sign_in).performClick();
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // The preferences close on the answer; opened again they offer the deletion instead.
        shadowOf(preferences).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(preferences.isFinishing());
        preferences = openPreferences();
        // Preferences is a framework preference screen, hence the framework Preference type. The
        // deletion item's summary is the signed-in email, and the creation item is gone.
        android.preference.Preference delete = preferences.findPreference(preferences.getString(R.string.preference_key_delete_legacy_access));
        assertEquals(EMAIL, delete.getSummary());
        assertNull(preferences.findPreference(preferences.getString(R.string.preference_key_create_legacy_access)));
    }

    @Test
    public void deleteLegacyAccess() throws Exception {
        // Both the stub account and the stored legacy access are set, so Preferences offers
        // deletion and the deletion screen shows the stored email.
        ApiStubServer.addAccount(EMAIL, PASSWORD);
        Settings.getInstance().setApplicationLegacyAccess(context, new ApplicationLegacyAccess(EMAIL));
        Preferences preferences = openPreferences();
        tapPreference(preferences, R.string.preference_key_delete_legacy_access);
        pressAlertPositive();
        ApplicationLegacyAccessDeletionActivity deletion = openStarted(preferences,
                ApplicationLegacyAccessDeletionActivity.class, Preferences.RequestCode.LEGACY_ACCOUNT_DELETION);
        assertEquals(EMAIL, ((TextView) deletion.findViewById(R.id.legacy_access_email)).getText().toString());

        type(deletion, R.id.legacy_access_password, PASSWORD);
        deletion.findViewById(R.id.legacy_access_delete).performClick();
        waitUntil(deletion::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(deletion).getResultCode());
        // After deletion, the purchase helper no longer reports legacy access.
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(context));

        // Back on the preferences, the screen is rebuilt with the creation item only.
        shadowOf(preferences).receiveResult(started, Activity.RESULT_OK, null);
        assertNull(preferences.findPreference(preferences.getString(R.string.preference_key_delete_legacy_access)));
        assertNotNull(preferences.findPreference(preferences.getString(R.string.preference_key_create_legacy_access)));
    }

    @Test
    public void offlineSignInShowsTheOfflineMessage() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app counts as offline, so sign-in shows the offline
        // alert. The screen is built directly, without going through Preferences.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ApplicationLegacyAccessSignInActivity signIn = Robolectric.buildActivity(ApplicationLegacyAccessSignInActivity.class).setup().get();

        type(signIn, R.id.legacy_access_username, EMAIL);
        type(signIn, R.id.legacy_access_password, PASSWORD);
        signIn.findViewById(R.id.legacy_access_sign_in).performClick();
        waitForAlert(context.getString(R.string.alert_message_network_offline_base));
        assertFalse(signIn.isFinishing());
    }
}

/*
 * Opens the debug settings screen and checks three things: its preference summaries against the
 * purchase state stored in the purchase library's Settings, the migration-phase list choice and
 * the result it sets, and the sign-up time-out edit. open builds the activity through setup and
 * finds its preference fragment in R.id.settings. The helpers look preferences up by the string of
 * a key resource and drive their dialogs, idling the main looper so each click takes effect.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import com.renmevel.ashley.R;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DebugSettingsActivity activity;
    private PreferenceFragmentCompat settings;

    private void open() {
        activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference preference(int keyId) {
        return settings.findPreference(context.getString(keyId));
    }

    /** Taps the preference and returns the dialog it opens. */
    private AlertDialog tapForDialog(int keyId) {
        preference(keyId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is taken as the latest one Robolectric recorded, so it has to be the one the
        // tap opened; the cast expects the AppCompat dialog class.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesShowTheStoredPurchaseState() throws Exception {
        // The receipt and the legacy-install flag are stored before open, so the summaries are
        // already filled from them when the screen first shows.
        Date expiration = new Date(4102444800000L);
        Settings.getInstance().setReceipt(context, new Receipt(Collections.singletonList(
                new SubscriptionPurchase("monthly_subscription", "token", new Date(), expiration, true))));
        Settings.getInstance().setIsLegacyInstall(context, true);
        open();

        assertEquals("true", preference(R.string.pref_has_subscribed).getSummary());
        // The expiration summary is the stored date's Date.toString. Booleans and the missing
        // update date show as the strings "true", "false" and "null".
        assertEquals(expiration.toString(), preference(R.string.pref_expiration_date).getSummary());
        assertEquals("true", preference(R.string.pref_is_auto_renew).getSummary());
        assertEquals("true", preference(R.string.pref_is_legacy_install).getSummary());
        assertEquals("false", preference(R.string.pref_has_legacy_access).getSummary());
        assertEquals("monthly_subscription, annual_subscription", preference(R.string.pref_subscription_product_listing).getSummary());
        assertEquals("null", preference(R.string.pref_configuration_update_date).getSummary());
    }

    @Test
    public void changingTheMigrationPhaseSetsTheResult() {
        open();
        // performItemClick at position 2 picks the third list entry. The summary then shows
        // AfterSubscriptions, and the screen sets RESULT_OK with an extra flagging the changed
        // phase.
        tapForDialog(R.string.pref_subscription_migration_phase).getListView().performItemClick(null, 2, 2);
        idle();

        assertEquals("AfterSubscriptions", preference(R.string.pref_subscription_migration_phase).getSummary());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent()
                .getBooleanExtra(com.renmevel.ashley.Const.IntentKey.CHANGED_SUBSCRIPTION_MIGRATION_PHASE, false));
    }

    @Test
    public void theSignUpTimeOutEditIsStoredAndTextThatIsNoNumberRefused() {
        open();
        // The summary shows 300 before any edit. "42" is then accepted and stored as a long; empty
        // text is no number and is refused, so both the summary and the stored value stay at 42.
        assertEquals("300", preference(R.string.pref_legacy_access_sign_up_time_out).getSummary());
        editSignUpTimeOut("42");
        editSignUpTimeOut("");

        assertEquals("42", preference(R.string.pref_legacy_access_sign_up_time_out).getSummary());
        assertEquals(42L, PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.pref_legacy_access_sign_up_time_out), 0L));
    }

    private void editSignUpTimeOut(String text) {
        AlertDialog dialog = tapForDialog(R.string.pref_legacy_access_sign_up_time_out);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Pressing the positive button confirms the dialog with the text just set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}

/*
 * Exercises LicensePolicy, Helper's licence check and the licence failure dialog under
 * Robolectric. Every policy comes from newPolicy and stores its state under the same keys, so a
 * new instance reads what an earlier one recorded, and the tests use that to check what persists.
 * Server answers go straight in through processServerResponse, with a ResponseData whose extras
 * carry the validity fields.
 */
package com.renmevel.ashley.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.renmevel.ashley.Const;
import com.renmevel.ashley.activities.FlipsideView;
import com.renmevel.ashley.utility.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check against the refusing licence server stand-in, the failure dialog, and the
 * policy's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private LicensePolicy newPolicy() {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new LicensePolicy(context, new AESObfuscator(Const.SALT, context.getPackageName(), deviceId));
    }

    private static ResponseData response(String extra) {
        ResponseData data = new ResponseData();
        data.extra = extra;
        return data;
    }

    @Test
    public void checkLicenseIsRefusedAndRecordedAsNotLicensed() {
        long inAnHour = System.currentTimeMillis() + 3600_000L;
        // A licence valid for the next hour is recorded first, so the later refusal has to
        // overwrite a granted state rather than meet an empty one.
        newPolicy().processServerResponse(Policy.LICENSED, response("VT=" + inAnHour));
        assertTrue(newPolicy().allowAccess());

        // allow and applicationError share outcome[0], so its staying 0 shows neither was called
        // with a nonzero code; dontAllow's reason lands in outcome[1].
        int[] outcome = {0, 0};
        Helper.checkLicense(context, new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                outcome[0] = reason;
            }

            @Override
            public void dontAllow(int reason) {
                outcome[1] = reason;
            }

            @Override
            public void applicationError(int errorCode) {
                outcome[0] = errorCode;
            }
        });

        // These checks run right after checkLicense without idling the looper, so the test expects
        // the callback to have run by then.
        assertEquals(0, outcome[0]);
        assertEquals(Policy.NOT_LICENSED, outcome[1]);
        // A new instance reads the refusal back, so the hour of validity recorded earlier was
        // replaced.
        assertFalse(newPolicy().allowAccess());
    }

    @Test
    public void licenseFailureDialogBuysOrQuits() {
        FlipsideView activity = Robolectric.buildActivity(FlipsideView.class).setup().get();
        AlertDialog dialog = (AlertDialog) Helper.createLicenseFailureDialog(activity);
        dialog.show();
        // idle runs the work the click posted to the main looper before the started activity and
        // the finishing state are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.getDataString().endsWith("details?id=" + activity.getPackageName()));
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing; the negative button
        // only finishes and starts nothing.
        FlipsideView other = Robolectric.buildActivity(FlipsideView.class).setup().get();
        AlertDialog quit = (AlertDialog) Helper.createLicenseFailureDialog(other);
        quit.show();
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertEquals(null, shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void licensedAccessLastsUntilTheValidityTimeFromTheExtras() {
        long now = System.currentTimeMillis();
        LicensePolicy policy = newPolicy();
        // VT is compared with the current time in milliseconds, so one minute ahead allows access;
        // the GT and GR keys next to it don't change that.
        policy.processServerResponse(Policy.LICENSED, response("VT=" + (now + 60_000L) + "&GT=0&GR=0"));
        assertTrue(policy.allowAccess());

        // A VT one millisecond in the past denies access even right after a licensed answer.
        policy.processServerResponse(Policy.LICENSED, response("VT=" + (now - 1L)));
        assertFalse(policy.allowAccess());
        // Read back from the obfuscated store by a new instance
        assertFalse(newPolicy().allowAccess());

        // Without VT the licence is cached for a minute
        policy.processServerResponse(Policy.LICENSED, response("GR=3"));
        assertTrue(newPolicy().allowAccess());
    }

    @Test
    public void retryIsAllowedOnlyAfterALicensedAnswer() {
        LicensePolicy fresh = newPolicy();
        fresh.processServerResponse(Policy.RETRY, null);
        assertFalse(fresh.allowAccess());

        // VT=0 is long past, yet the RETRY answers below still allow access: a recorded licensed
        // answer, not its validity time, decides here, and two retries in a row are still
        // tolerated.
        fresh.processServerResponse(Policy.LICENSED, response("VT=0"));
        LicensePolicy licensedBefore = newPolicy();
        licensedBefore.processServerResponse(Policy.RETRY, null);
        licensedBefore.processServerResponse(Policy.RETRY, null);
        assertTrue(licensedBefore.allowAccess());

        // After a refusal a RETRY does not restore access, not even for a new instance.
        licensedBefore.processServerResponse(Policy.NOT_LICENSED, null);
        assertFalse(licensedBefore.allowAccess());
        LicensePolicy refusedBefore = newPolicy();
        refusedBefore.processServerResponse(Policy.RETRY, null);
        assertFalse(refusedBefore.allowAccess());
    }
}

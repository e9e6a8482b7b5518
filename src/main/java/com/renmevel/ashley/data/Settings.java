/*
 * Reads and writes app settings in the default SharedPreferences of the given Context, through a
 * shared instance from getInstance. Most getters read a stored value and fall back to a resource
 * default or to zero. Each setter writes one key with apply, so the in-memory value changes at
 * once and the disk write happens in the background. Keys come either from string resources or
 * from the literals HapticFeedback and FXMode, and a getter sees a setter's value only when both
 * use the same key. A few getters return a resource value or a fixed constant without reading
 * storage.
 */
package com.renmevel.ashley.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.renmevel.ashley.Const;
import com.renmevel.ashley.R;

import java.util.Date;

public class Settings {
    /**
     * Holds no state of its own; every call looks up the preferences again from the Context passed
     * in.
     */
    private static Settings instance;

    private SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }

        return instance;
    }

    public Const.ApiForcedError getApiForcedError(@NonNull final Context context) {
        // valueOf throws IllegalArgumentException unless the resource text exactly matches a
        // constant name, case included.
        return Const.ApiForcedError.valueOf(context.getString(R.string.pref_api_forced_error_default));
    }

    public Date getExpirationDateForLastShownExpirationWarning(@NonNull final Context context) {
        // An unset key reads as 0, so the result is the Date at millisecond 0 until a warning date
        // has been stored.
        long dateLong = getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), 0L);
        return new Date(dateLong);
    }

    public Date getExpirationDateForLastShownGracePeriodWarning(@NonNull final Context context) {
        long dateLong = getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), 0L);
        return new Date(dateLong);
    }

    public boolean hasHapticFeedback(@NonNull final Context context) {
        return getPreferences(context).getBoolean("HapticFeedback", context.getResources().getBoolean(R.bool.pref_haptic_feedback_default));
    }

    public boolean hasResetPreferencesForThisVersion(@NonNull final Context context) {
        // The key is the format string filled with a fixed version string, so changing that string
        // yields a new key that reads false until it is set.
        return getPreferences(context).getBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.4.6"), false);
    }

    public boolean hasShownWelcomeForThisVersion(@NonNull final Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_has_shown_welcome_for_version_format, "10.4.6"), false);
    }

    public boolean isFXMode(@NonNull final Context context) {
        return getPreferences(context).getBoolean("FXMode", context.getResources().getBoolean(R.bool.pref_fx_mode_default));
    }

    public long getLegacyAccessSignUpTimeOut(@NonNull final Context context) {
        return context.getResources().getInteger(R.integer.pref_legacy_access_sign_up_time_out_default);
    }

    public Const.SubscriptionMigrationPhase getSubscriptionMigrationPhase(@NonNull final Context context) {
        return Const.SubscriptionMigrationPhase.Default;
    }

    public int getRatingPromptCount(@NonNull final Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_rating_request_prompt_count), 0);
    }

    public Date getRatingPromptDate(@NonNull final Context context) {
        // Unset reads back as millisecond 0, like the expiration dates above.
        long dateLong = getPreferences(context).getLong(context.getString(R.string.pref_rating_request_prompt_date), 0L);
        return new Date(dateLong);
    }

    public void setExpirationDateForLastShownExpirationWarning(@NonNull final Context context, @NonNull final Date expirationDate) {
        // Stores the date as epoch milliseconds, the form the matching getter reads back.
        getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), expirationDate.getTime()).apply();
    }

    public void setExpirationDateForLastShownGracePeriodWarning(@NonNull final Context context, @NonNull final Date expirationDate) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), expirationDate.getTime()).apply();
    }

    public void setFXMode(@NonNull final Context context, boolean isFXMode) {
        getPreferences(context).edit().putBoolean("FXMode", isFXMode).apply();
    }

    public void setHapticFeedback(@NonNull final Context context, boolean hasHapticFeedback) {
        getPreferences(context).edit().putBoolean("HapticFeedback", hasHapticFeedback).apply();
    }

    public void setHasResetPreferencesForThisVersion(@NonNull final Context context, boolean hasResetPreferencesForThisVersion) {
        // Must fill the format with the same version string as hasResetPreferencesForThisVersion,
        // or the flag written here is never read back.
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.4.6"), hasResetPreferencesForThisVersion).apply();
    }

    public void setHasShownWelcomeForThisVersion(@NonNull final Context context, boolean hasShownWelcomeForThisVersion) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_has_shown_welcome_for_version_format, "10.4.6"), hasShownWelcomeForThisVersion).apply();
    }

    public void setLegacyAccessSignUpTimeOut(@NonNull final Context context, final long legacyAccessSignUpTimeOut) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_legacy_access_sign_up_time_out), legacyAccessSignUpTimeOut).apply();
    }

    public void setRatingPromptCount(@NonNull final Context context, int ratingPromptCount) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_rating_request_prompt_count), ratingPromptCount).apply();
    }

    public void setRatingPromptDate(@NonNull final Context context, @NonNull final Date ratingPromptDate) {
        getPreferences(context).edit().putLong(context.getString(R.string.pref_rating_request_prompt_date), ratingPromptDate.getTime()).apply();
    }
}

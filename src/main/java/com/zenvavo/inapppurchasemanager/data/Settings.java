/*
 * Reads and writes the purchase state through one SharedPreferences file. The receipt,
 * configuration, legacy in-app purchase and legacy account are stored as JSON text under
 * resource-string keys, while the configuration update date and the legacy-install flag use native
 * long and boolean values. Each getter returns null or a default when its key is absent. Each
 * setter writes with apply, so a later read in the same process sees the new value while the disk
 * write may still be pending. The shared instance holds no state of its own; all state lives in
 * the preferences.
 */
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The purchase state kept between launches, in the preferences file named by
 * R.string.file_preferences. Objects are stored as their JSON text, so a read of bad data throws.
 */
public class Settings {
    /**
     * getInstance creates this lazily under the class lock, so concurrent first calls still yield
     * a single instance.
     */
    private static Settings instance;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }

        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        // The file is looked up on each call. Both the file name and the keys come from string
        // resources, which is why every method needs a Context.
        return context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
    }

    @Nullable
    private JSONObject getJson(Context context, int keyId) throws JSONException {
        String text = getPreferences(context).getString(context.getString(keyId), null);
        // Text that is not a JSON object throws JSONException here, before any typed parser runs.
        return (text != null ? new JSONObject(text) : null);
    }

    /**
     * A null value removes the key.
     */
    private void putJson(Context context, int keyId, @Nullable JSONObject json) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        String key = context.getString(keyId);

        if (json != null) {
            editor.putString(key, json.toString());
        } else {
            editor.remove(key);
        }

        // apply writes in the background and reports no failure, unlike commit.
        editor.apply();
    }

    @Nullable
    public Receipt getReceipt(@NonNull Context context) throws Exception {
        JSONObject json = getJson(context, R.string.pref_in_app_purchase_manager_receipt);
        return (json != null ? Receipt.fromJson(json) : null);
    }

    public void setReceipt(@NonNull Context context, @NonNull Receipt receipt) throws Exception {
        // The setters can throw only from toJson, because the storage itself goes through putJson,
        // which declares no exception.
        putJson(context, R.string.pref_in_app_purchase_manager_receipt, receipt.toJson());
    }

    @Nullable
    public Configuration getConfiguration(@NonNull Context context) throws Exception {
        JSONObject json = getJson(context, R.string.pref_in_app_purchase_manager_configuration);
        return (json != null ? Configuration.fromJson(json) : null);
    }

    public void setConfiguration(@NonNull Context context, @NonNull Configuration configuration) throws Exception {
        putJson(context, R.string.pref_in_app_purchase_manager_configuration, configuration.toJson());
    }

    /**
     * @return When the configuration was last stored, or the epoch (time 0) when never.
     */
    @NonNull
    public Date getConfigurationUpdateDate(@NonNull Context context) {
        String key = context.getString(R.string.pref_in_app_purchase_manager_configuration_update_date);
        // The 0L default makes a date that was never stored read as the epoch, which is earlier
        // than any real update time.
        return new Date(getPreferences(context).getLong(key, 0L));
    }

    public void setConfigurationUpdateDate(@NonNull Context context, @NonNull Date date) {
        String key = context.getString(R.string.pref_in_app_purchase_manager_configuration_update_date);
        getPreferences(context).edit().putLong(key, date.getTime()).apply();
    }

    @Nullable
    public Purchase getLegacyInAppPurchase(@NonNull Context context) throws Exception {
        JSONObject json = getJson(context, R.string.pref_in_app_purchase_legacy_in_app_purchase);
        return (json != null ? Purchase.fromJson(json) : null);
    }

    public void setLegacyInAppPurchase(@NonNull Context context, @NonNull Purchase purchase) throws Exception {
        putJson(context, R.string.pref_in_app_purchase_legacy_in_app_purchase, purchase.toJson());
    }

    @Nullable
    public ApplicationLegacyAccess getApplicationLegacyAccess(@NonNull Context context) throws Exception {
        JSONObject json = getJson(context, R.string.pref_in_app_purchase_application_legacy_access);
        return (json != null ? ApplicationLegacyAccess.fromJson(json) : null);
    }

    /**
     * @param legacyAccess The access to keep, or null to forget it.
     */
    public void setApplicationLegacyAccess(@NonNull Context context, @Nullable ApplicationLegacyAccess legacyAccess) throws Exception {
        // Passing null takes putJson's removal branch, so a later getApplicationLegacyAccess
        // returns null.
        putJson(context, R.string.pref_in_app_purchase_application_legacy_access, (legacyAccess != null ? legacyAccess.toJson() : null));
    }

    /**
     * @return True when this install had access before subscriptions (a licensed legacy app).
     */
    public boolean isLegacyInstall(@NonNull Context context) {
        // Defaults to false when the flag was never set.
        return getPreferences(context).getBoolean(context.getString(R.string.pref_in_app_purchase_legacy_user), false);
    }

    public void setIsLegacyInstall(@NonNull Context context, boolean isLegacyInstall) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_in_app_purchase_legacy_user), isLegacyInstall).apply();
    }
}

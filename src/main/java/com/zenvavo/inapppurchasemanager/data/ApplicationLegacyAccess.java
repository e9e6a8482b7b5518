/*
 * Holds one legacy-access account as an immutable email and converts it to and from a single-field
 * JSON object. Settings stores it through toJson and reads it back through fromJson.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A legacy-access account: an email and password that grant the access a user had before
 * subscriptions, on any install.
 * <p />
 * JSON: {"email": "..."}.
 */
public class ApplicationLegacyAccess implements Serializable {
    private final String email;

    public ApplicationLegacyAccess(@NonNull String email) {
        this.email = email;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("email", email);
    }

    @NonNull
    public static ApplicationLegacyAccess fromJson(@NonNull JSONObject json) throws JSONException {
        return new ApplicationLegacyAccess(json.getString("email"));
    }
}

/*
 * Describes a claim as a type plus an optional purchase token and converts it to JSON. The class
 * offers only serialisation, with no way to read a claim back from JSON.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What entitles a new legacy-access account: a licensed legacy install, or a legacy in-app
 * purchase proven by its store purchase token.
 * <p />
 * JSON: {"type": "LegacyInstall" | "LegacyInAppPurchase", "token": "..."} (no token for an
 * install).
 */
public class ApplicationLegacyAccessClaim {

    public enum Type {
        LegacyInstall, LegacyInAppPurchase
    }

    private final Type type;
    private final String token;

    /**
     * @param token The purchase token of the legacy in-app purchase; null for a legacy install.
     */
    public ApplicationLegacyAccessClaim(@NonNull Type type, @Nullable String token) {
        this.type = type;
        this.token = token;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // putOpt skips a null value, so a LegacyInstall claim built with a null token becomes
        // {"type": "LegacyInstall"} with no token key at all.
        return new JSONObject()
                .put("type", type.name())
                .putOpt("token", token);
    }
}

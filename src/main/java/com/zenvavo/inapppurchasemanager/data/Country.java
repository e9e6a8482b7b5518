/*
 * Pairs a country code with a postcode rule and serialises both for Configuration. The rule is
 * written to JSON by its apiName and looked up again by that name.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A country the products are sold in, by ISO code, with its postcode rule.
 * <p />
 * JSON: {"code": "US", "postcodeType": "none" | "optional" | "required"}.
 */
public class Country implements Serializable {
    private final String code;
    private final Const.PostcodeType postcodeType;

    public Country(@NonNull String code, @NonNull Const.PostcodeType postcodeType) {
        this.code = code;
        this.postcodeType = postcodeType;
    }

    /**
     * These helpers are package-private, so Configuration.toJson and fromJson can reach them
     * without them being public API.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("code", code)
                .put("postcodeType", postcodeType.apiName);
    }

    /**
     * An unknown postcode rule throws IllegalArgumentException.
     */
    static Country fromJson(JSONObject json) throws JSONException {
        // A missing code or postcodeType key throws JSONException.
        return new Country(json.getString("code"), Const.PostcodeType.withApiName(json.getString("postcodeType")));
    }
}

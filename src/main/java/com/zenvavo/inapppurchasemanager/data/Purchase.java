/*
 * Models a store purchase and reads and writes it as JSON, with the purchase date kept as epoch
 * milliseconds. Reading is polymorphic: fromJson picks the class from the purchase type, so a
 * subscription comes back as a SubscriptionPurchase, whose toJson extends this one's output.
 * Receipt and Settings load purchases through this single entry point.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A purchase of one product, identified by its store purchase token.
 * <p />
 * JSON: {"productName": "...", "purchaseType": "oneTime" | "subscription", "token": "...",
 * "purchaseDate": milliseconds since the epoch}. A subscription adds the fields of
 * {@link SubscriptionPurchase}.
 */
public class Purchase implements Serializable {
    /**
     * These two fields are package-private and final so Receipt can filter by name and type
     * directly, while the token and purchase date stay private.
     */
    final String productName;
    final Const.PurchaseType purchaseType;
    private final String token;
    private final Date purchaseDate;

    public Purchase(@NonNull String productName, @NonNull Const.PurchaseType purchaseType, @NonNull String token, @NonNull Date purchaseDate) {
        this.productName = productName;
        this.purchaseType = purchaseType;
        this.token = token;
        this.purchaseDate = purchaseDate;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("productName", productName)
                .put("purchaseType", purchaseType.apiName)
                .put("token", token)
                .put("purchaseDate", purchaseDate.getTime());
    }

    /**
     * A purchase of the subscription type is read as a {@link SubscriptionPurchase}.
     */
    @NonNull
    public static Purchase fromJson(@NonNull JSONObject json) throws JSONException {
        String productName = json.getString("productName");
        Const.PurchaseType purchaseType = Const.PurchaseType.withApiName(json.getString("purchaseType"));
        String token = json.getString("token");
        // getLong reads a millisecond count, so 0 gives the epoch; a missing key throws
        // JSONException.
        Date purchaseDate = new Date(json.getLong("purchaseDate"));

        // Only the subscription type needs the extra expirationDate and autoRenew keys; for any
        // other type those keys are ignored if present.
        if (purchaseType == Const.PurchaseType.Subscription) {
            Date expirationDate = new Date(json.getLong("expirationDate"));

            return new SubscriptionPurchase(productName, token, purchaseDate, expirationDate, json.getBoolean("autoRenew"));
        }

        return new Purchase(productName, purchaseType, token, purchaseDate);
    }
}

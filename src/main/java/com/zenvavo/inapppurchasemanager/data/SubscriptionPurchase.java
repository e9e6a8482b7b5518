/*
 * Extends Purchase with an expiration date and an auto-renew flag, and fixes the purchase type to
 * subscription in the constructor. Its toJson appends the two extra keys to the base object, and
 * Purchase.fromJson reads them back when the type is subscription.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A subscription purchase with the validated end of its current period.
 * <p />
 * JSON adds {"expirationDate": milliseconds since the epoch, "autoRenew": true | false}.
 */
public class SubscriptionPurchase extends Purchase {
    private final Date expirationDate;
    private final boolean autoRenew;

    public SubscriptionPurchase(@NonNull String productName, @NonNull String token, @NonNull Date purchaseDate, @NonNull Date expirationDate, boolean autoRenew) {
        super(productName, Const.PurchaseType.Subscription, token, purchaseDate);
        this.expirationDate = expirationDate;
        this.autoRenew = autoRenew;
    }

    @NonNull
    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // The base keys are written first and the same JSONObject is extended. Because put
        // replaces an existing key, the two sets of keys must not share names.
        return super.toJson()
                .put("expirationDate", expirationDate.getTime())
                .put("autoRenew", autoRenew);
    }
}

/*
 * Holds a private copy of the validated purchases and answers queries over them: filtering by
 * purchase type, finding the first purchase of a product, and telling whether any subscription
 * exists. The JSON round trip goes through Purchase.fromJson, so subscription entries come back as
 * SubscriptionPurchase objects. Settings stores the receipt with toJson and reloads it with
 * fromJson.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The validated purchases of the user, as answered by the API.
 * <p />
 * JSON: {"purchases": [Purchase]}.
 */
public class Receipt implements Serializable {
    private final ArrayList<Purchase> purchases;

    public Receipt(@NonNull List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    /**
     * @return The purchases of the given type, in receipt order. Subscriptions are
     * {@link SubscriptionPurchase}s.
     */
    @NonNull
    public List<Purchase> getPurchases(@NonNull Const.PurchaseType purchaseType) {
        // A new list is built on every call, so callers may change it without touching the
        // receipt; an empty receipt gives an empty list.
        List<Purchase> result = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (purchase.purchaseType == purchaseType) {
                result.add(purchase);
            }
        }

        return result;
    }

    /**
     * @return The first purchase of the product (same name and type), or null.
     */
    @Nullable
    public Purchase getPurchase(@NonNull Product product) {
        // A linear scan that stops at the first match, so when a product appears twice the earlier
        // receipt entry wins.
        for (Purchase purchase : purchases) {
            if (purchase.productName.equals(product.getName()) && purchase.purchaseType == product.getPurchaseType()) {
                return purchase;
            }
        }

        return null;
    }

    /**
     * @return True when the receipt holds a subscription, active or expired.
     */
    public boolean hasSubscribed() {
        // Builds the full subscription list only to test whether it is empty.
        return !getPurchases(Const.PurchaseType.Subscription).isEmpty();
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONArray purchasesJson = new JSONArray();

        for (Purchase purchase : purchases) {
            purchasesJson.put(purchase.toJson());
        }

        return new JSONObject().put("purchases", purchasesJson);
    }

    @NonNull
    public static Receipt fromJson(@NonNull JSONObject json) throws JSONException {
        JSONArray purchasesJson = json.getJSONArray("purchases");
        List<Purchase> purchases = new ArrayList<>();

        for (int i = 0; i < purchasesJson.length(); i++) {
            purchases.add(Purchase.fromJson(purchasesJson.getJSONObject(i)));
        }

        return new Receipt(purchases);
    }
}

/*
 * Identifies a store product by name and purchase type and gives it value equality, so products
 * can be compared and used as hash keys. Receipt.getPurchase matches purchases by the same two
 * fields. The static helpers convert a whole list to a JSONArray and back, and Configuration uses
 * them for its products and for every listing.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A store product: its store name (SKU) and purchase type. Two products are equal when both are.
 * <p />
 * JSON: {"name": "...", "purchaseType": "oneTime" | "subscription"}.
 */
public class Product implements Serializable {
    private final String name;
    private final Const.PurchaseType purchaseType;

    public Product(@NonNull String name, @NonNull Const.PurchaseType purchaseType) {
        this.name = name;
        this.purchaseType = purchaseType;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Const.PurchaseType getPurchaseType() {
        return purchaseType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Product)) {
            return false;
        }

        Product product = (Product) other;
        // Both fields must match, so a one-time product and a subscription that share one name are
        // different products.
        return (name.equals(product.name) && purchaseType == product.purchaseType);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal products always get equal hash
        // codes. For example, a name hash h and a type hash t give 31h + t.
        return 31 * name.hashCode() + purchaseType.hashCode();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("name", name)
                .put("purchaseType", purchaseType.apiName);
    }

    static Product fromJson(JSONObject json) throws JSONException {
        return new Product(json.getString("name"), Const.PurchaseType.withApiName(json.getString("purchaseType")));
    }

    static JSONArray toJson(List<Product> products) throws JSONException {
        JSONArray json = new JSONArray();

        for (Product product : products) {
            json.put(product.toJson());
        }

        return json;
    }

    static List<Product> listFromJson(JSONArray json) throws JSONException {
        List<Product> products = new ArrayList<>();

        // Entries are read in array order, and one malformed entry throws, which fails the whole
        // list instead of skipping that entry.
        for (int i = 0; i < json.length(); i++) {
            products.add(fromJson(json.getJSONObject(i)));
        }

        return products;
    }
}

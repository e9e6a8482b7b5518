/*
 * Keeps the sale configuration as private copies of the countries, the products and the
 * per-purchase-type listings, and converts all three to and from one JSON object. fromJson reads
 * the nested arrays through the Country and Product helpers and passes them to the constructor,
 * which copies them again. toJson walks the same collections in the opposite direction. Settings
 * persists an instance through this round trip.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The products on sale, the countries they are sold in and the product listings shown to the
 * user, keyed by purchase type API name.
 * <p />
 * JSON: {"countries": [Country], "products": [Product],
 * "productListings": {"oneTime": [Product], "subscription": [Product]}}.
 */
public class Configuration implements Serializable {
    private final ArrayList<Country> countries;
    private final ArrayList<Product> products;
    /**
     * A TreeMap is iterated in sorted key order, so toJson writes the listings by API name
     * whatever order the caller's map had.
     */
    private final TreeMap<String, List<Product>> productListings = new TreeMap<>();

    public Configuration(@NonNull List<Country> countries, @NonNull List<Product> products, @NonNull Map<String, List<Product>> productListings) {
        this.countries = new ArrayList<>(countries);
        this.products = new ArrayList<>(products);

        // Each listing is copied into a new list and the caller's outer map is not kept, so later
        // changes to the caller's collections do not reach this object.
        for (Map.Entry<String, List<Product>> listing : productListings.entrySet()) {
            this.productListings.put(listing.getKey(), new ArrayList<>(listing.getValue()));
        }
    }

    @NonNull
    public List<Product> getProducts() {
        return products;
    }

    /**
     * @param apiName The API name of a purchase type.
     * @return The listing for that type, or an empty list when there is none.
     */
    @NonNull
    public List<Product> getProductListing(@NonNull String apiName) {
        List<Product> listing = productListings.get(apiName);
        // Callers can iterate the result without a null check, but the shared empty list is
        // immutable, so adding to it throws.
        return (listing != null ? listing : Collections.emptyList());
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONArray countriesJson = new JSONArray();
        JSONObject listingsJson = new JSONObject();

        for (Country country : countries) {
            countriesJson.put(country.toJson());
        }

        for (Map.Entry<String, List<Product>> listing : productListings.entrySet()) {
            listingsJson.put(listing.getKey(), Product.toJson(listing.getValue()));
        }

        return new JSONObject()
                .put("countries", countriesJson)
                .put("products", Product.toJson(products))
                .put("productListings", listingsJson);
    }

    @NonNull
    public static Configuration fromJson(@NonNull JSONObject json) throws JSONException {
        JSONArray countriesJson = json.getJSONArray("countries");
        // A missing countries, productListings or products key throws JSONException, so stored
        // JSON must carry all three even though the constructor accepts an empty listings map.
        JSONObject listingsJson = json.getJSONObject("productListings");
        List<Country> countries = new ArrayList<>();
        Map<String, List<Product>> listings = new TreeMap<>();

        for (int i = 0; i < countriesJson.length(); i++) {
            countries.add(Country.fromJson(countriesJson.getJSONObject(i)));
        }

        for (Iterator<String> keys = listingsJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            listings.put(key, Product.listFromJson(listingsJson.getJSONArray(key)));
        }

        return new Configuration(countries, Product.listFromJson(json.getJSONArray("products")), listings);
    }
}

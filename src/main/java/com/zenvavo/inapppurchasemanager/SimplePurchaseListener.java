/*
 * Handles purchase events by looking up each purchase's first SKU among the configured products
 * and asking the manager to validate it. When validation succeeds, it saves the receipt and, for a
 * chosen target product, its purchase as the legacy in-app purchase. Pending and completed
 * transactions are announced through local broadcasts.
 */
package com.zenvavo.inapppurchasemanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimplePurchaseListener implements InAppPurchaseManager.PurchaseListener {
    /**
     * Keyed by product name, so a later product with a duplicate name replaces the earlier one.
     */
    private final Map<String, Product> productsByName;
    private final Product targetProduct;

    public SimplePurchaseListener(@NonNull Configuration configuration, @Nullable Product targetProduct) {
        this.productsByName = new TreeMap<>();

        for (Product product : configuration.getProducts()) {
            this.productsByName.put(product.getName(), product);
        }

        // The target is kept only if it equals one of the configured products. Otherwise it is
        // null and no legacy purchase is stored.
        this.targetProduct = (targetProduct != null && productsByName.containsValue(targetProduct) ? targetProduct : null);
    }

    @Override
    public void onPurchasePending(@NonNull Context context, @NonNull Purchase purchase) {
        InAppPurchaseHelper.broadcastTransactionPending(context);
    }

    @Override
    public void onPurchaseValidationRequired(@NonNull Context context, @NonNull Purchase purchase, @NonNull InAppPurchaseManager.PurchaseValidationRequestCompletionListener callback) {
        List<String> skus = purchase.getSkus();
        // Only the first SKU is used, and it must match a product name exactly.
        String sku = skus.get(0);
        Product product = productsByName.get(sku);

        // An unknown SKU fails the callback with a localized error and sends no validation
        // request.
        if (product == null) {
            String errorMessage = context.getString(R.string.error_invalid_product);

            callback.onComplete(null, new Exception(errorMessage));
        } else {
            InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context);

            manager.requestPurchaseValidation(product, purchase, callback);
        }
    }

    @Override
    public void onReceiptValidationComplete(@NonNull Context context, @Nullable Receipt receipt, @Nullable Exception error) {
        // With a null receipt nothing is stored, but the completion broadcast still carries the
        // error.
        if (receipt != null) {
            try {
                Settings.getInstance().setReceipt(context, receipt);

                if (targetProduct != null) {
                    // Written with the full name because the imported Purchase is the billing
                    // client's class.
                    com.zenvavo.inapppurchasemanager.data.Purchase newPurchase = receipt.getPurchase(targetProduct);

                    if (newPurchase != null) {
                        Settings.getInstance().setLegacyInAppPurchase(context, newPurchase);
                    }
                }
            } catch (Exception e) {
                // Storage errors are only logged, so the broadcast below is still sent.
                e.printStackTrace();
            }
        }

        InAppPurchaseHelper.broadcastTransactionComplete(context, receipt, error);
    }
}

/*
 * Shows the store's details for every subscription product named in the purchase configuration,
 * and starts a payment for the one tapped. onCreate fills the list asynchronously: it collects the
 * product names and asks InAppPurchaseManager to validate them, and onProductsValidated then
 * replaces the adapter's contents. A payment's outcome arrives not as a callback but as a local
 * TRANSACTION_COMPLETE broadcast. The receiver is registered in onCreate and unregistered in
 * onDestroy, and it passes the outcome to onTransactionComplete.
 */
package com.renmevel.ashley.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.renmevel.ashley.R;
import com.renmevel.ashley.adapter.ProductArrayAdapter;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the configured subscription products as the store describes them and starts the payment
 * of the one tapped. Ends with RESULT_OK once a completed transaction gives the user access.
 */
public class SubscriptionActivity extends BaseActivity {
    /**
     * Kept in a field so that the same receiver instance can be registered and later unregistered.
     */
    private final BroadcastReceiver transactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing ERROR extra gives null, which onTransactionComplete treats as no failure.
            onTransactionComplete((Exception) intent.getSerializableExtra(Const.Broadcast.Key.ERROR));
        }
    };

    private ProductArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_subscription_title);
        setContentView(R.layout.activity_subscription);

        // Someone who has subscribed before had their free trial already.
        adapter = new ProductArrayAdapter(this, new ArrayList<>(), InAppPurchaseHelper.hasSubscribed(this));
        ListView listView = findViewById(R.id.subscription_products);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onProductClicked);

        // Registered before any product can be tapped, so no completion broadcast is missed while
        // the screen is open.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(transactionReceiver, new IntentFilter(Const.Broadcast.TRANSACTION_COMPLETE));

        List<String> productNames = new ArrayList<>();
        for (Product product : Helper.getInAppPurchaseManagerConfiguration(this)
                .getProductListing(Const.PurchaseType.Subscription.apiName)) {
            productNames.add(product.getName());
        }
        // The manager is a per-application-context singleton, so it outlives this activity and
        // calls back into it afterwards.
        InAppPurchaseManager.getInstance(getApplicationContext())
            .requestProductValidation(Const.PurchaseType.Subscription, productNames, this::onProductsValidated);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionReceiver);
        super.onDestroy();
    }

    private void onProductsValidated(List<SkuDetails> productDetailsList, Exception error) {
        // The answer can arrive after the user has left, and a finishing activity neither alerts
        // nor touches the adapter.
        if (isFinishing()) {
            return;
        }
        if (error != null) {
            Helper.showErrorAlert(this, error);
            return;
        }
        // Clearing first makes a repeated answer replace the list rather than append to it.
        adapter.clear();
        adapter.addAll(productDetailsList);
    }

    private void onProductClicked(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the SkuDetails that addAll put in, so the tapped item can go
        // straight to payment.
        InAppPurchaseManager.getInstance(getApplicationContext()).requestProductPayment(this, adapter.getItem(position));
    }

    /**
     * The broadcast also ends failed or unrelated transactions, so access is checked rather than
     * the receipt. Without access, a failure is shown and the screen stays open.
     */
    private void onTransactionComplete(Exception error) {
        if (InAppPurchaseHelper.hasApplicationAccess(this)) {
            setResult(RESULT_OK);
            finish();
        } else if (error != null) {
            Helper.showErrorAlert(this, error);
        }
    }
}

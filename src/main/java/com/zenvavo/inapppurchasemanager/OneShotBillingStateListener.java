/*
 * Wraps a BillingClientStateListener so that only the first callback of either kind reaches the
 * delegate. The delegate is then cleared, and any later setup or disconnect events are ignored.
 */
package com.zenvavo.inapppurchasemanager;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class OneShotBillingStateListener implements BillingClientStateListener {

    private BillingClientStateListener delegate;

    OneShotBillingStateListener(BillingClientStateListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (this.delegate != null) {
            this.delegate.onBillingServiceDisconnected();
            this.delegate = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (this.delegate != null) {
            this.delegate.onBillingSetupFinished(billingResult);
            this.delegate = null;
        }
    }
}

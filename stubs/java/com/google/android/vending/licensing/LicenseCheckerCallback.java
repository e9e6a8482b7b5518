package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's callback: how a licence check reports its outcome.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}

package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's checker and the licence server behind it. No licence server
 * can be reached, so every check is refused: the policy records NOT_LICENSED and the callback is
 * told not to allow.
 */
public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    /**
     * Refuses at once; the real checker asks Google Play asynchronously.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED, null);
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}

package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-report service: recorded exceptions are only logged.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Logs only; Crashlytics uploads it as non-fatal.
     */
    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "Recorded exception", throwable);
    }
}

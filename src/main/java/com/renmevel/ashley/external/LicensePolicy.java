package com.renmevel.ashley.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class LicensePolicy implements Policy {
    private long lastResponseTime;
    private final Context context;
    private final PreferenceObfuscator preferenceObfuscator;
    private int lastResponse;
    private long validityTimestamp;
    private long retryUntil;
    private long maxRetries;
    private long retryCount;
    /**
     * Read once in the constructor, so the isFirstRun flag written by processServerResponse takes
     * effect only in a later instance.
     */
    private final boolean firstRun;

    private Map decodeExtras(final ResponseData rawData) {
        final Map results = new HashMap();

        // A null response yields an empty map, so each setter that reads the extras falls back to
        // its default.
        if (rawData == null) return results;

        try {
            // The "?" prefix makes the extras parse as a URI query; a syntax error is logged and
            // the map is returned as it stands.
            URIQueryDecoder.DecodeQuery(new URI("?" + rawData.extra), results);
        } catch (URISyntaxException e) {
            Timber.w("Invalid syntax error while decoding extras data from server.");
        }

        return results;
    }

    private void setLastResponse(final int lastResponse) {
        lastResponseTime = System.currentTimeMillis();
        this.lastResponse = lastResponse;
        preferenceObfuscator.putString("lastResponse", String.valueOf(lastResponse));
    }

    private void setMaxRetries(String maxRetriesString) {
        long newMaxRetries;

        try {
            newMaxRetries = Long.parseLong(maxRetriesString);
        } catch (NumberFormatException e) {
            // Long.parseLong also throws NumberFormatException on null, so a missing GR extra
            // lands here and sets the limit to 0.
            Timber.w("Licence retry count (GR) missing, grace period disabled");
            maxRetriesString = "0";
            newMaxRetries = 0L;
        }

        maxRetries = newMaxRetries;
        preferenceObfuscator.putString("maxRetries", maxRetriesString);
    }

    private void setRetryCount(final long retryCount) {
        this.retryCount = retryCount;
        preferenceObfuscator.putString("retryCount", Long.toString(retryCount));
    }

    private void setRetryUntil(String newRetryUntil) {
        long retryUntil;

        try {
            retryUntil = Long.parseLong(newRetryUntil);
        } catch (NumberFormatException e) {
            Timber.w("License retry timestamp (GT) missing, grace period disabled");
            newRetryUntil = "0";
            retryUntil = 0L;
        }

        this.retryUntil = retryUntil;
        preferenceObfuscator.putString("retryUntil", newRetryUntil);
    }

    private void setValidityTimestamp(String newValidityTimestamp) {
        long validityTimestamp;

        try {
            validityTimestamp = Long.parseLong(newValidityTimestamp);
        } catch (NumberFormatException e) {
            Timber.w("License validity timestamp (VT) missing, caching for a minute");
            // A missing or unreadable VT makes access valid until 60000 ms from now, and this
            // computed value is stored in place of the bad string.
            validityTimestamp = System.currentTimeMillis() + 60 * 1000L;
            newValidityTimestamp = Long.toString(validityTimestamp);
        }

        this.validityTimestamp = validityTimestamp;
        preferenceObfuscator.putString("validityTimestamp", newValidityTimestamp);
    }

    public LicensePolicy(final Context context, final Obfuscator obfuscator) {
        this.context = context.getApplicationContext();
        // The prefs file name is the package name plus this class path, opened in private mode.
        final String prefsFile = context.getPackageName() + ".com.renmevel.ashley.external.LicensePolicy";
        final SharedPreferences preferences = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        preferenceObfuscator = new PreferenceObfuscator(preferences, obfuscator);
        // Defaults when nothing is stored: last response RETRY, every timestamp and count 0, and
        // firstRun false.
        lastResponse = Integer.parseInt(preferenceObfuscator.getString("lastResponse", String.valueOf(Policy.RETRY)));
        validityTimestamp = Long.parseLong(preferenceObfuscator.getString("validityTimestamp", "0"));
        retryUntil = Long.parseLong(preferenceObfuscator.getString("retryUntil", "0"));
        maxRetries = Long.parseLong(preferenceObfuscator.getString("maxRetries", "0"));
        retryCount = Long.parseLong(preferenceObfuscator.getString("retryCount", "0"));
        firstRun = Boolean.parseBoolean(preferenceObfuscator.getString("isFirstRun", "false"));
    }

    @Override
    public boolean allowAccess() {
        final long ts = System.currentTimeMillis();

        if (lastResponse == Policy.LICENSED) {
            // Licensed access lasts through the validity timestamp itself and ends once the clock
            // passes it.
            return !(ts > validityTimestamp);
        } else if (lastResponse == Policy.RETRY && ts < lastResponseTime + 60 * 1000L) {
            // Within a minute of a RETRY response, access is refused only when all three hold:
            // past retryUntil, retryCount above maxRetries, and firstRun false. For example, with
            // maxRetries 3 and the deadline passed, retryCount 4 refuses and retryCount 3 still
            // allows.
            return !(ts > retryUntil && retryCount > maxRetries && !firstRun);
        } else {
            // NOT_LICENSED, any other code, or a RETRY older than one minute refuses access.
            return false;
        }
    }

    @Override
    public String getLicensingUrl() {
        return "http://market.android.com/details?id=" + context.getPackageName();
    }

    @Override
    public void processServerResponse(final int response, final ResponseData rawData) {
        // RETRY adds one to the count and any other response resets it, so three RETRYs followed
        // by a LICENSED give 1, 2, 3, 0.
        setRetryCount(response == Policy.RETRY ? (retryCount + 1) : 0L);

        if (response == Policy.LICENSED) {
            final Map extras = decodeExtras(rawData);
            lastResponse = response;

            setValidityTimestamp((String) extras.get("VT"));
            setRetryUntil((String) extras.get("GT"));
            setMaxRetries((String) extras.get("GR"));

            preferenceObfuscator.putString("isFirstRun", Boolean.toString(true));
        } else if (response == Policy.NOT_LICENSED) {
            setValidityTimestamp("0");
            setRetryUntil("0");
            setMaxRetries("0");

            preferenceObfuscator.putString("isFirstRun", Boolean.toString(false));
        }

        setLastResponse(response);
        // The putString calls above are written out together by this commit.
        preferenceObfuscator.commit();
    }
}

package com.zenvavo.inapppurchasemanager;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;

/**
 * API hosts, server-name enums and broadcast names shared by the purchase manager.
 */
public class Const {

    static final String URL_API_HOST_DEBUG = "https://api-dev.app-backend.example";
    static final String URL_API_HOST_PRODUCTION = "https://api.app-backend.example";

    /**
     * Manager environment.
     *
     */
    public enum Environment {
        /** Any requests made against the API by the manager will be directed to the host specified at {@link #URL_API_HOST_DEBUG}. */
        Development,
        /** Any requests made against the API by the manager will be directed to the host specified at {@link #URL_API_HOST_PRODUCTION}. */
        Production
    }

    /**
     * apiName holds the exact string used by the API for each postcode rule.
     */
    public enum PostcodeType {
        None("none"), Optional("optional"), Required("required");

        public final String apiName;

        PostcodeType(String apiName) {
            this.apiName = apiName;
        }

        /**
         * The match is exact and case-sensitive. Any name not listed throws
         * IllegalArgumentException instead of returning null.
         */
        public static PostcodeType withApiName(@NonNull String apiName) {
            for (PostcodeType type : values()) {
                if (type.apiName.equals(apiName)) {
                    return type;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Pairs each API name with the billing library SKU type used when querying that kind of
     * product.
     */
    public enum PurchaseType {
        OneTime("oneTime", BillingClient.SkuType.INAPP), Subscription("subscription", BillingClient.SkuType.SUBS);

        public final String apiName;
        public final String skuType;

        PurchaseType(String apiName, String skuType) {
            this.apiName = apiName;
            this.skuType = skuType;
        }

        /**
         * Same lookup rule as PostcodeType: an unknown name throws IllegalArgumentException.
         */
        public static PurchaseType withApiName(@NonNull String apiName) {
            for (PurchaseType type : values()) {
                if (type.apiName.equals(apiName)) {
                    return type;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * This class defines the broadcast actions initiated by the in-app purchase manager.
     */
    public static final class Broadcast {

        /**
         * The manager sends this broadcast when a configuration update request has completed
         * successfully. This action can be used to be notified when the configuration performed by the
         * manager has been performed successfully.
         * <p />
         * Output: The call to
         * {@link InAppPurchaseManager#requestConfiguration(InAppPurchaseManager.ConfigurationRequestCompletionListener)}
         * is successful. The {@link Configuration} object can be obtained from the "CONFIGURATION"
         * key.
         */
        public static final String CONFIGURATION_UPDATED = "CONFIGURATION_UPDATED";

        /**
         * The manager sends this broadcast when a purchase transaction has completed either
         * successfully or unsuccessfully.
         */
        public static final String TRANSACTION_COMPLETE = "TRANSACTION_COMPLETE";

        /**
         * The manager sends this broadcast when a purchase transaction is pending, but not yet
         * completed. This is useful when the the client must update the UI to reflect a pending
         * purchase transaction.
         */
        public static final String TRANSACTION_PENDING = "TRANSACTION_PENDING";

        /**
         * Intent extra keys. CONFIGURATION goes with CONFIGURATION_UPDATED, and RECEIPT and ERROR
         * go with TRANSACTION_COMPLETE.
         */
        public static final class Key {

            public static final String CONFIGURATION = "CONFIGURATION";
            public static final String ERROR = "ERROR";
            public static final String RECEIPT = "RECEIPT";
        }

    }

}

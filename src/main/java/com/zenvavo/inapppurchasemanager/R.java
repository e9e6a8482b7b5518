package com.zenvavo.inapppurchasemanager;

public final class R {
    public static final class string{
        public static final int api_password = 2131886143;
        public static final int api_username = 2131886144;
        public static final int error_billing_result_billing_unavailable = 2131886194;
        public static final int error_billing_result_developer_error = 2131886195;
        public static final int error_billing_result_error = 2131886196;
        public static final int error_billing_result_feature_not_supported = 2131886197;
        public static final int error_billing_result_item_already_owned = 2131886198;
        public static final int error_billing_result_item_not_owned = 2131886199;
        public static final int error_billing_result_item_unavailable = 2131886200;
        public static final int error_billing_result_service_disconnected = 2131886201;
        public static final int error_billing_result_service_timeout = 2131886202;
        public static final int error_billing_result_service_unavailable = 2131886203;
        public static final int error_billing_result_user_cancelled = 2131886204;
        public static final int error_invalid_product = 2131886206;
        public static final int file_preferences = 2131886213;
        public static final int pref_in_app_purchase_application_legacy_access = 2131886393;
        public static final int pref_in_app_purchase_legacy_in_app_purchase = 2131886394;
        public static final int pref_in_app_purchase_legacy_user = 2131886395;
        public static final int pref_in_app_purchase_manager_configuration = 2131886396;
        public static final int pref_in_app_purchase_manager_configuration_update_date = 2131886397;
        public static final int pref_in_app_purchase_manager_receipt = 2131886398;
    }


}

/*
 * Collects string keys and endpoint paths shared across the presentation layer: event tags with a
 * sign-in status enum, HTTP paths built from prefixes plus marker suffixes, request parameter
 * names, and a broadcast action with its status codes. All values are compile-time constants, so
 * the nested interfaces serve only as namespaces.
 */
package com.ralvovio.presentation;

public class Constants {

    public interface RxTag {
        String SIGN_IN_REQUEST = "sign_in_request";
        String SIGN_IN_STATE_CHANGED = "sign_in_status_changed";

        String HOST_CHANGED = "host_changed";
        String REMOTE_CONFIG_CHANGED = "remote_config_changed";
        String LINE_CHANGED = "line_changed";
        String USER_INFO_UPDATED = "user_info_updated";
        String ADS_CLICKED_CONFIRM = "ads_click";

        enum SignInStatus {
            Error,
            None,
            User
        }
    }

    /**
     * Markers appended to the very end of a path string, after any query part; one path can carry
     * several, as PAY_REQUEST carries all three in this order.
     */
    public static final String TYPE_TOKEN_REQUIRE = "__need_token";
    public static final String TYPE_RAW_JSON = "__raw_json";
    public static final String TYPE_MAYBE_TEXT = "__maybe_text";

    private static final String PATH = "";
    /**
     * Prefix for user-scoped paths: CHECK_IN becomes "/user/checkin__need_token", and TICKET_LIST
     * becomes "/user/ticket?format=json&size=1000__need_token".
     */
    private static final String PATH_USER = "/";

    public interface HttpHost {
        String VERSION = PATH + "/getVersion";
        String SHARE_URL = PATH + "/getShareUrl";

        String SIGN_IN = PATH + "auth/login";
        String SIGN_UP = PATH + "auth/register";
        String UPDATE_PWD = PATH + "user/password" + TYPE_TOKEN_REQUIRE;
        String CODE = PATH + "auth/send";
        String RESET_PWD = PATH + "password/reset";

        String USER_INFO = PATH + "getuserinfo" + TYPE_TOKEN_REQUIRE;
        String CHECK_IN = PATH_USER + "user/checkin" + TYPE_TOKEN_REQUIRE;

        String TICKET_LIST = PATH_USER + "user/ticket" + "?format=json&size=1000" + TYPE_TOKEN_REQUIRE;
        /**
         * The {id} placeholder is literal text inside this constant, as it is in TICKET_UPDATE.
         */
        String TICKET_REPLIES = PATH_USER + "user/ticket/{id}/view" + "?format=json&size=1000" + TYPE_TOKEN_REQUIRE;
        String TICKET_ADD = PATH_USER + "user/ticket" + TYPE_TOKEN_REQUIRE;
        String TICKET_UPDATE = PATH_USER + "user/ticket/{id}" + TYPE_TOKEN_REQUIRE;

        String SHOP_PROMO = PATH_USER + "user/coupon_check" + TYPE_TOKEN_REQUIRE;
        String SHOP_PLANS_LOGINLESS = PATH + "/shop?format=json";
        String SHOP_PLANS = PATH_USER + "user/shop?format=json" + TYPE_TOKEN_REQUIRE;
        String SHOP_PURCHASE = PATH_USER + "user/buy" + TYPE_TOKEN_REQUIRE;
        String GOODS_ORDER_LIST = PATH_USER + "user/bought?format=json&size=1000" + TYPE_TOKEN_REQUIRE;
        String USER_MONEY = PATH_USER + "user/money" + TYPE_TOKEN_REQUIRE;
        String SHOP_CHECK_OUT_STAFF = PATH_USER + "user/payorder" + TYPE_TOKEN_REQUIRE;
        String PAY_QUERY = PATH_USER + "payment/status" + TYPE_TOKEN_REQUIRE;
        String PAY_REQUEST = PATH_USER + "user/payment/purchase" + TYPE_TOKEN_REQUIRE + TYPE_RAW_JSON + TYPE_MAYBE_TEXT;

        String NOTIFICATION = PATH + "/notice";

        /**
         * A name rather than a path: unlike its neighbours it has no prefix and no marker.
         */
        String AUTH = "authorization";
    }

    public interface HttpParams {
        String DEVICE_TYPE = "deviceType";
        String DEVICE_ID = "deviceId";
        String VERSION_CODE = "versionCode";
    }

    public interface Broadcast {
        String ACTION_NETWORK_REPAIR = "action.network_repair";
        String EXTRA_STATUS = "status";
        /**
         * Values for the EXTRA_STATUS key: 1 for start, 2 for success, 3 for failure.
         */
        int EXTRA_STATUS_START = 1;
        int EXTRA_STATUS_SUCCESS = 2;
        int EXTRA_STATUS_FAILURE = 3;
    }
}

/*
 * Holds the success codes found in server envelopes; isSuccess accepts "1" or "200" but not "0".
 */
package com.ralvovio.presentation.store;

public class HttpErrorCodeManager {

    public static final String CODE_SUCCESS_RESULT = "0";
    public static final String CODE_SUCCESS_RET = "1";
    public static final String CODE_SUCCESS_OK = "200";

    public static boolean isSuccess(String code) {
        return code.equals(CODE_SUCCESS_RET) || code.equals(CODE_SUCCESS_OK);
    }
}

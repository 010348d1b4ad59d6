package com.ralvovio.presentation.store;

public class HttpErrorCodeManager {

    public static final String CODE_SUCCESS_RESULT = "0";
    public static final String CODE_SUCCESS_RESULT2 = "1";
    public static final String CODE_SUCCESS_RESULT3 = "200";

    /**
     * True only for "1" or "200". A null code throws NullPointerException.
     */
    public static boolean isSuccess(String code) {
        return code.equals(CODE_SUCCESS_RESULT2) || code.equals(CODE_SUCCESS_RESULT3);
    }
}

/*
 * Static wrapper over the SecretHelper library. init passes a Context to SecretHelper.init, and
 * every other method forwards its argument to the matching method on SecretHelper.getInstance(),
 * so those calls depend on what init set up. There are two cipher pairs, encrypt/decrypt and
 * encryptNew/decryptNew, and a value must be decoded with the same pair that encoded it.
 */
package com.ralvovio.presentation.utils;

import android.content.Context;

import com.ralvovio.utils.secret.SecretHelper;

public class SecretManager {

    public SecretManager() {
    }

    public static void init(Context context) {
        SecretHelper.init(context);
    }

    public static String encrypt(String value) {
        return SecretHelper.getInstance().encrypt(value);
    }

    public static String decrypt(String value) {
        return SecretHelper.getInstance().decrypt(value);
    }

    public static String encryptNew(String value) {
        return SecretHelper.getInstance().encryptNew(value);
    }

    public static String decryptNew(String value) {
        return SecretHelper.getInstance().decryptNew(value);
    }

    /**
     * Maps to SecretHelper's decryptHexNormal, not to either decrypt method.
     */
    public static String decryptHex(String encryptValue) {
        return SecretHelper.getInstance().decryptHexNormal(encryptValue);
    }

    public static String authorization(String url) {
        return SecretHelper.getInstance().authorization(url);
    }

    public static String authorization() {
        return SecretHelper.getInstance().authorization();
    }
}

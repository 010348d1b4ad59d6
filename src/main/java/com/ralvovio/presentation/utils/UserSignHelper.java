/*
 * Stores sign-in credentials and the time of the last sign-in in the "sign_helper" preference
 * store, behind a lazily created single instance. updateData writes the username, password and
 * code and stamps the sign time. shouldRequestLogin compares that stamp with the current time, and
 * isEnabled reports whether a username is saved.
 */
package com.ralvovio.presentation.utils;

import android.text.TextUtils;

import com.ralvovio.common.sharedpreference.SharePreferencePlus;

/**
 * @Desc 用户存储管理
 */
public class UserSignHelper extends SharePreferencePlus {


    private static UserSignHelper helper;

    public static UserSignHelper getInstance() {
        if (helper == null) {
            helper = new UserSignHelper();
        }
        return helper;
    }

    private UserSignHelper() {
        super("sign_helper");
    }

    public String getUsername() {
        return getStringValue("username", "");
    }

    public String getPassword() {
        return getStringValue("password", "");
    }

    public String getCode() {
        return getStringValue("code", "");
    }

    public void setCode(String code) {
        editStringValue("code", code);
    }

    public void setUsername(String username) {
        editStringValue("username", username);
    }

    public void setPassword(String password) {
        editStringValue("password", password);
    }

    /**
     * Also stamps the sign time, so a fresh save counts as a sign-in for shouldRequestLogin.
     */
    public void updateData(String username, String password, String code) {
        setUsername(username);
        setPassword(password);
        setCode(code);
        updateSignTime();
    }

    public long lastSignTime() {
        return getLongValue("last_sign", 0);
    }

    public void updateSignTime() {
        editLongValue("last_sign", System.currentTimeMillis());
    }

    /**
     * Restamps the time on every call, so the hour is measured from the previous check, not the
     * previous sign-in. Example: stamped at 10:00, a check at 10:30 returns false and restamps, so
     * a check at 11:20 also returns false, since only 50 minutes have passed.
     */
    public boolean shouldRequestLogin () {
        long last = lastSignTime();
        long now = System.currentTimeMillis();
        updateSignTime();
        return now - last > 60L * 60L * 1000L;
    }

    /**
     * The empty default in getUsername makes this false until a username has been saved.
     */
    public boolean isEnabled() {
        return !TextUtils.isEmpty(getUsername());
    }

    public boolean authSign() {
        return true;
    }
}

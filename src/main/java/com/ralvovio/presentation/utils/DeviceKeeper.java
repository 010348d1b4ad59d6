/*
 * Lazily made singleton over the device_keeper preferences. getDeviceId makes a random UUID on
 * first read, stores it under device_id and returns that stored id afterwards.
 */
package com.ralvovio.presentation.utils;

import android.text.TextUtils;

import com.ralvovio.common.sharedpreference.SharePreferencePlus;

import java.util.UUID;

/**
 * Keeps one random id for this installation, sent as the deviceId header.
 */
public class DeviceKeeper extends SharePreferencePlus {

    private static DeviceKeeper keeper;

    public static DeviceKeeper getInstance() {
        if (keeper == null) {
            keeper = new DeviceKeeper();
        }
        return keeper;
    }

    private DeviceKeeper() {
        super("device_keeper");
    }

    public String getDeviceId() {
        String id = getStringValue("device_id", "");
        // An empty stored value counts as missing and is replaced.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            editStringValue("device_id", id);
        }
        return id;
    }
}

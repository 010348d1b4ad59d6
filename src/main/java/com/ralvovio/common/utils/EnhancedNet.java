package com.ralvovio.common.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class EnhancedNet {

    /**
     * Seconds allowed for a remote-config call.
     */
    public static final long RCM_TIMEOUT = 10;

    private static OkHttpClient client;

    /**
     * One shared client whose connect, read and write timeouts are RCM_TIMEOUT.
     */
    public static synchronized OkHttpClient okHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(RCM_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(RCM_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(RCM_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}

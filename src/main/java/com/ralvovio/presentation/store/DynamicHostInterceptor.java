package com.ralvovio.presentation.store;

import com.ralvovio.presentation.remote.RemoteConfigManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request to the current main host (scheme, host and port), whatever host the service
 * was built with.
 */
public class DynamicHostInterceptor implements Interceptor {

    public static DynamicHostInterceptor create() {
        return new DynamicHostInterceptor();
    }

    private DynamicHostInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl host = HttpUrl.parse(RemoteConfigManager.INSTANCE.getHost());
        if (host == null) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}

/*
 * Lazily builds and caches a Retrofit implementation of the service interface given as the
 * subclass's type argument. The client carries HttpInterceptor and DynamicHostInterceptor, and the
 * base URL is the configured host. Subclasses call getService for each request. onHostChanged
 * drops the cache, so the next getService builds a new client against the current host.
 */
package com.ralvovio.presentation.store;

import com.alibaba.fastjson.parser.Feature;
import com.ralvovio.presentation.remote.RemoteConfigManager;

import java.lang.reflect.ParameterizedType;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class BaseRetrofitNetImpl<T> {

    private Class<T> mServiceClass;
    private T mServiceImpl;

    private static Feature[] parseFeature = new Feature[]{Feature.UseObjectArray};

    @SuppressWarnings("unchecked")
    BaseRetrofitNetImpl() {
        // T is read from the direct superclass declaration, as in class X extends
        // BaseRetrofitNetImpl<IRetrofit>; a subclass without a concrete type argument fails this
        // cast.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        mServiceClass = (Class<T>) type.getActualTypeArguments()[0];
    }

    protected T getService() {
        if (mServiceImpl == null) {
            Retrofit retrofit = createRetrofit();
            mServiceImpl = retrofit.create(mServiceClass);
        }
        return mServiceImpl;
    }

    private Retrofit createRetrofit() {
        OkHttpClient.Builder clientBuilder = OkHttpClientProvider.provideUnsafeSSLClient();
        // Interceptors run in the order they are added, so DynamicHostInterceptor sees the request
        // after HttpInterceptor has rewritten it and stripped its markers.
        return createDefaultBuilder()
                .client(clientBuilder
                        .addInterceptor(HttpInterceptor.create())
                        .addInterceptor(DynamicHostInterceptor.create())
                        .build())
                .build();
    }

    private Retrofit.Builder createDefaultBuilder() {
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(FastJsonConverterFactory.create().setParserFeatures(parseFeature))
                .baseUrl(RemoteConfigManager.INSTANCE.getHost());
    }


    void onHostChanged() {
        mServiceImpl = null;
    }
}

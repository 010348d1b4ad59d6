/*
 * Builds a Retrofit client for a service interface chosen by a subclass's type argument and hands
 * it out lazily. The client uses RxJava call adapters, fastjson conversion with UseObjectArray, an
 * added remote interceptor, and a base URL read from RemoteConfigManager.
 */
package com.ralvovio.presentation.remote;

import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class BaseRemoteRetrofitNetImpl<T> {
    private T mServiceImpl;

    private Class<T> mServiceClass;

    private static Feature[] parseFeature = new Feature[]{
            Feature.UseObjectArray
    };

    BaseRemoteRetrofitNetImpl() {
        super();

        // The service interface is the type argument given by the subclass
        ParameterizedType type = (ParameterizedType) this.getClass().getGenericSuperclass();

        Type[] typeArguments = type.getActualTypeArguments();
        // A subclass extending BaseRemoteRetrofitNetImpl<IRemoteRetrofit> yields
        // IRemoteRetrofit.class here; a type argument that is not a plain class fails this cast.
        mServiceClass = (Class<T>) typeArguments[0];
    }

    protected T getService() {
        if (mServiceImpl == null) {
            // The base host is read only on this first build; later calls reuse the same service
            // object.
            mServiceImpl = createRetrofit().create(mServiceClass);
        }
        return mServiceImpl;
    }

    private Retrofit createRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return createDefaultBuilder()
                .client(builder.addInterceptor(RemoteInterceptor.Companion.create())
                        .build()
                )
                .build();
    }

    private Retrofit.Builder createDefaultBuilder() {
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(FastJsonConverterFactory.create().setParserFeatures(parseFeature))
                .baseUrl(HttpUrl.parse(RemoteConfigManager.INSTANCE.getRemoteHost()));
    }
}

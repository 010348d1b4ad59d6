/*
 * Declares two GET calls, resolved against the remote base URL, returning config and version as
 * Observables.
 */
package com.ralvovio.presentation.remote;

import com.ralvovio.presentation.bean.Config;
import com.ralvovio.presentation.bean.Version;

import retrofit2.http.GET;

import rx.Observable;

public interface IRemoteRetrofit {

    @GET("client/api/v1/config")
    Observable<Config> config();

    @GET("client/api/v1/version")
    Observable<Version> version();

}

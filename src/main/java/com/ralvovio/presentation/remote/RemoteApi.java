package com.ralvovio.presentation.remote;

import okhttp3.ResponseBody;
import retrofit2.http.GET;
import rx.Observable;

/**
 * Reachability check of a candidate host; the body is not read.
 */
interface RemoteApi {

    @GET(".")
    Observable<ResponseBody> ping();
}

/*
 * Singleton that serves both IRemoteDataStore calls by forwarding to the inherited service; a null
 * service makes either call throw NullPointerException.
 */
package com.ralvovio.presentation.remote

import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Version

import rx.Observable

object RemoteRetrofitNetImpl: BaseRemoteRetrofitNetImpl<IRemoteRetrofit>(), IRemoteDataStore
{
    override fun config(): Observable<Config>
    {
        return service!!.config()
    }

    override fun version(): Observable<Version>
    {
        return service!!.version()
    }
}

/*
 * Declares the two remote fetches, config and version, as RxJava Observables.
 */
package com.ralvovio.presentation.remote

import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Version

import rx.Observable

interface IRemoteDataStore
{
    fun config(): Observable<Config>

    fun version(): Observable<Version>
}

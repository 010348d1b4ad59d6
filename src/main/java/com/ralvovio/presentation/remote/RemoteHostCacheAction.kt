/*
 * Stores each remote host entity it receives in the disk cache under one fixed key.
 */
package com.ralvovio.presentation.remote

import com.ralvovio.common.AppKeeper
import com.ralvovio.common.cache.DiskCache
import com.ralvovio.presentation.entity.HostEntity

import rx.functions.Action1

/**
 * caches the remote host response
 */
internal object RemoteHostCacheAction : Action1<HostEntity> {
    override fun call(hostEntity: HostEntity?) {
        // A new DiskCache is built on every call from the AppKeeper context.
        DiskCache(AppKeeper.getInstance().context).put("_rch", hostEntity)
    }
}

/*
 * Writes one fixed debug log line per call and ignores the entity it is given.
 */
package com.ralvovio.presentation.remote

import com.ralvovio.common.utils.Logs
import com.ralvovio.presentation.entity.HostEntity

import rx.functions.Action1

internal object RemoteHostSuccessLogAction : Action1<HostEntity> {
    override fun call(hostEntity: HostEntity?) {
        Logs._d("rcm crh success")
    }
}

package com.ralvovio.presentation.remote

import com.hwangjr.rxbus.RxBus
import com.ralvovio.presentation.entity.HostEntity

import rx.functions.Action1

/**
 * post a message to event bus on remote config data change
 */
internal object RemoteConfigChangedAction : Action1<HostEntity> {

    override fun call(hostEntity: HostEntity?) {
        // Only the tag carries meaning; subscribers receive an empty string, not the host entity.
        RxBus.get().post("remote_config_changed", "")
    }
}

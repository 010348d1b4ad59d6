/*
 * Fetches the version and saves it through ConfigManager inside map, which runs upstream of the
 * main-thread switch, before the value reaches observers.
 */
package com.ralvovio.presentation.remote

import android.app.Application

import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.vm.Resource

class RemoteVersionViewModel(application: Application): RemoteViewModel<Version, Resource<Version>>(application)
{
    fun get()
    {
        val req = netDataStore.version().map()
        {
            ConfigManager.getInstance().saveVersion(it)
            it
        }
        request(req)
    }
}

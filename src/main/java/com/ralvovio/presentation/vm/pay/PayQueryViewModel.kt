/*
 * Calls the network store's payQuery with the given id and posts the Boolean result or the error.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PayQueryViewModel(application: Application) : BaseViewModel<Boolean, Resource<Boolean>>(application) {

    fun get(pid: String) {
        request(netDataStore.payQuery(pid))
    }
}

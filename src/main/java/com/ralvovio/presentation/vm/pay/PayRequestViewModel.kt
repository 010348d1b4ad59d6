/*
 * Requests a Payment for the given editor from the network store; the base class posts it as a
 * Success or posts the error as a Failure.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PayRequestViewModel(application: Application) : BaseViewModel<Payment, Resource<Payment>>(application) {

    fun get(editor: PayRequestEditor) {
        request(netDataStore.payRequest(editor))
    }
}

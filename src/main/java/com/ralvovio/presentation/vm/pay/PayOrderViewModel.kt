/*
 * Sends a pay-order request built from the given editor, and the base class posts the returned
 * Response or the error as a Resource.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PayOrderViewModel(application: Application) : BaseViewModel<Response, Resource<Response>>(application) {

    fun get(editor: PayRequestEditor) {
        request(netDataStore.payOrder(editor))
    }
}

/*
 * Submits a purchase built from the editor to the network store; the base class posts the Response
 * or the error as a Resource.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PurchaseViewModel(application: Application) : BaseViewModel<Response, Resource<Response>>(application) {

    fun purchase(editor: PurchaseEditor) {
        request(netDataStore.purchase(editor))
    }
}

/*
 * Loads the order list from the network store; the inherited LiveData delivers the list or the
 * error as a Resource.
 */
package com.ralvovio.presentation.vm.order

import android.app.Application
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class OrderListViewModel(application: Application) : BaseViewModel<List<Order>, Resource<List<Order>>>(application) {

    fun list() {
        request(netDataStore.orders())
    }
}

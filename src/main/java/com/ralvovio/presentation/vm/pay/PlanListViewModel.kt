/*
 * Fetches the plan list from the network store and posts it, or the error, through the inherited
 * LiveData.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PlanListViewModel(application: Application) : BaseViewModel<List<Plan>, Resource<List<Plan>>>(application) {

    fun list() {
        request(netDataStore.plans())
    }
}

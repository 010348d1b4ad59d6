/*
 * Fetches the user's balance as a String from netDataStore.balance() and passes that observable to
 * the inherited request.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserBalanceViewModel(application: Application) :
    BaseViewModel<String, Resource<String>>(application) {
    
    fun get() {
        request(
            netDataStore.balance()
        )
    }
}

/*
 * Fetches the share URL string from netDataStore.shareUrl() and passes that observable to the
 * inherited request as Resource<String>.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class ShareUrlViewModel(application: Application) :
    BaseViewModel<String, Resource<String>>(application) {
    
    fun get() {
        request(
            netDataStore.shareUrl()
        )
    }
}

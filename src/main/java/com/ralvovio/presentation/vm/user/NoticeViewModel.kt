/*
 * Fetches one Notification from netDataStore.notice() and hands that observable to the inherited
 * request, typed as Resource<Notification>.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class NoticeViewModel(application: Application) :
    BaseViewModel<Notification, Resource<Notification>>(application) {
    
    fun get() {
        request(
            netDataStore.notice()
        )
    }
}

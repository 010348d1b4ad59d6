/*
 * Fetches the full notification list from netDataStore.noticeAll() and hands that observable to
 * the inherited request, typed as Resource<List<Notification>>.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class NoticesViewModel(application: Application) :
    BaseViewModel<List<Notification>, Resource<List<Notification>>>(application) {
    
    fun get() {
        request(
            netDataStore.noticeAll()
        )
    }
}

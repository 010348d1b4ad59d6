/*
 * Fetches the user info, and on success may broadcast a "user_info_updated" RxBus event after the
 * base handling.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.hwangjr.rxbus.RxBus
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserInfoViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    /**
     * Set on every info() call, and read later in postSuccess. When requests overlap, the last
     * call's flag wins.
     */
    var post = true
    
    fun info(post: Boolean = true) {
        this.post = post
        request(
            netDataStore.info()
        )
    }
    
    override fun postSuccess(t: Response) {
        super.postSuccess(t)
        // The event carries an empty string payload, and it is sent only after super.postSuccess
        // has run.
        if (post)
            RxBus.get().post("user_info_updated", "")
    }
}

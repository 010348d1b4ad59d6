/*
 * Checks the user in after a captcha step. captcha() supplies the check-in captcha setting from
 * remote config to the inherited CaptchaViewModel.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.Resource

class UserCheckInViewModel(application: Application) :
    CaptchaViewModel<Result, Resource<Result>>(application) {
    
    override fun captcha() = RemoteConfigManager.getCaptchaCheckIn()
    
    fun checkin() {
        // The check-in call starts only after doCaptcha emits, and it receives the emitted source.
        val observable = doCaptcha().flatMap { source ->
            netDataStore.checkIn(source)
        }
        request(observable)
    }
}

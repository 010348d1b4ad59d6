/*
 * Validates registration input, runs the register captcha step, then calls netDataStore.register.
 * Each failed check shows one message and returns, so only the first problem is reported.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.presentation.BuildConfig
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.Resource

class UserSignUpViewModel(application: Application) :
    CaptchaViewModel<Response, Resource<Response>>(application) {
    
    override fun captcha() = RemoteConfigManager.getCaptchaRegister()
    
    fun signUp(editor: UserEditor) {
        if (FieldUtils.isEmpty(editor.email)) {
            showMessage(R.string.error_input_email)
            return
        }
        
        if (FieldUtils.isEmpty(editor.password)) {
            showMessage(R.string.error_input_password)
            return
        }
        
        if (editor.email.length < 6) {
            showMessage(R.string.error_input_username_length)
            return
        }
        
        // The password minimum comes from BuildConfig and is also formatted into the error
        // message.
        if (editor.password.length < BuildConfig.PASSWORD_MIN_LENGTH) {
            val message = AppKeeper.getInstance().getString(
                R.string.error_input_password_length_format, BuildConfig.PASSWORD_MIN_LENGTH
            )
            showMessage(message)
            return
        }
        
        // Register is called with the editor returned by editor.captcha(source), once doCaptcha
        // emits.
        val observable = doCaptcha().flatMap { source ->
            netDataStore.register(editor.captcha(source))
        }
        request(observable)
    }
}

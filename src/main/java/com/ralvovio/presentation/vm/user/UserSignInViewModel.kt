/*
 * Handles manual and automatic sign-in through netDataStore.login. signIn() needs a non-empty
 * email and runs the captcha step first. The captcha setting comes from captcha(), which reads the
 * login captcha from remote config. autoSign() builds a UserEditor from the credentials stored in
 * UserSignHelper and logs in without a captcha.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import com.ralvovio.presentation.vm.Resource

class UserSignInViewModel(application: Application) :
    CaptchaViewModel<Response, Resource<Response>>(application) {
    
    override fun captcha() = RemoteConfigManager.getCaptchaLogin()
    
    fun signIn(editor: UserEditor) {
        if (FieldUtils.isEmpty(editor.email)) {
            showMessage(R.string.error_input_email)
            return
        }
        
        // The login request uses the editor returned by editor.captcha(source), so it goes out
        // only after doCaptcha emits.
        val observable = doCaptcha().flatMap { source ->
            netDataStore.login(editor.captcha(source))
        }
        request(observable)
    }
    
    /**
     * Signs in again with the credentials stored in [UserSignHelper].
     * Unless [force] is set, this only happens when [UserSignHelper] asks for a login.
     */
    fun autoSign(force: Boolean = false) {
        // When force is true, both helper checks are skipped, but the isLogin check below still
        // runs.
        if (!force) {
            if (!UserSignHelper.getInstance().shouldRequestLogin())
                return
            
            if (!UserSignHelper.getInstance().authSign())
                return
        }
        
        //already sign-in
        if (!UserControl.getInstance().isLogin()) return
        
        // This point is reached only when the user is logged in, and either force is set or both
        // helper checks passed.
        val editor = UserEditor()
        editor.auto = true
        editor.email = UserSignHelper.getInstance().username
        editor.password = UserSignHelper.getInstance().password
        editor.code = UserSignHelper.getInstance().code
        
        // Unlike signIn, there is no captcha step and no email check here; auto is set to true on
        // the editor.
        request(netDataStore.login(editor))
    }
}

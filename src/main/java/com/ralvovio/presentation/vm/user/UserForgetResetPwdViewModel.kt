/*
 * Starts a password reset for the email in a UserEditor. The email must be non-empty and
 * well-formed; otherwise a message is shown and netDataStore.resetPwd is never called.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserForgetResetPwdViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    fun reset(editor: UserEditor) {
        if (FieldUtils.isEmpty(editor.email)) {
            showMessage(R.string.error_input_email)
            return
        }
        
        // Only the email is validated here; the other editor fields go to resetPwd unchecked.
        if (!FieldUtils.matchEmail(editor.email)) {
            showMessage(R.string.error_email_format)
            return
        }
        request(
            netDataStore.resetPwd(editor)
        )
    }
}

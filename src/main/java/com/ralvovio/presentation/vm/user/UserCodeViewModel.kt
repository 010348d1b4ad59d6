/*
 * Checks an email address locally, then asks netDataStore.code to send to it. If a check fails, a
 * message is shown and no request is made.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserCodeViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    fun code(email: String) {
        // The emptiness test comes before the format test, so a blank address gets the "input
        // email" message rather than the format error.
        if (FieldUtils.isEmpty(email)) {
            showMessage(R.string.error_input_email)
            return
        }
        if (!FieldUtils.matchEmail(email)) {
            showMessage(R.string.error_email_format)
            return
        }
        request(
            netDataStore.code(email)
        )
    }
}

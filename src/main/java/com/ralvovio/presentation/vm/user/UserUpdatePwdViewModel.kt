package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserUpdatePwdViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    /**
     * @see UserEditor.oldPassword means what password clients input in view.
     * @see UserEditor.password means what password clients want to update.
     */
    fun update(editor: UserEditor) {
        // Old and new passwords must both be non-empty, and either missing shows the same message.
        // No length or match check is done here.
        if (FieldUtils.isEmpty(editor.oldPassword) || FieldUtils.isEmpty(editor.password)) {
            showMessage(R.string.error_input_password)
            return
        }
        request(
            netDataStore.updatePwd(editor)
        )
    }
}

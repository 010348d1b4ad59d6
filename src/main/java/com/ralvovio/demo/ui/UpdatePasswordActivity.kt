/*
 * Lets a signed-in user change their password and then forces a new sign-in. A toggle shows or
 * hides the new password. Submit sends both field values to the update view model. On a successful
 * result, the saved password is cleared, the user is logged out and the sign-in screen replaces
 * this one.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.text.InputType
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserUpdatePwdViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_password_update.*

import org.jetbrains.anko.startActivity

class UpdatePasswordActivity : ParentActivity() {
    private lateinit var passwordViewModel: UserUpdatePwdViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_update)
        text1.text = getString(R.string.user_sign_in_welcome, getString(R.string.app_name))
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        btnPasswordDisplay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The selected state stores the toggle, so each tap switches between visible and
                // masked text.
                view.isSelected = !view.isSelected
                inputPassword.inputType = if (view.isSelected) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // Puts the cursor back at the end of the text after the input type changes.
                inputPassword.setSelection(inputPassword.text.length)
            }
        })
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val model = UserEditor()
                model.password = inputPassword.text.toString()
                // The old password is read from the inputUsername field.
                model.oldPassword = inputUsername.text.toString()
                // The listener can only fire after onCreated has finished, by which time
                // passwordViewModel below has been assigned.
                passwordViewModel.update(model)
            }
        })

        passwordViewModel = ViewModelProviders.of(this).get(UserUpdatePwdViewModel::class.java)
        passwordViewModel.view = this
        passwordViewModel.observerData(this, object : Observer<Resource<Response>?> {
            override fun onChanged(resource: Resource<Response>?) {
                if (null == resource) {
                    return
                }
                // Only Success is handled, so a failed update leaves the user on this screen.
                if (resource is Resource.Success) {
                    showMessage(R.string.success_upload_password)
                    // Clears the stored password before logout, so the old one is not kept.
                    UserSignHelper.getInstance().setPassword("")
                    UserControl.getInstance().logout()
                    startActivity<SignInActivity>()
                    // Finishing stops Back from returning to this screen after logout.
                    finish()
                }
            }
        })
    }
}

/*
 * Runs the sign-in screen: when UserSignHelper is enabled its saved username and password are
 * filled in, and on submit the fields go into a UserEditor that UserSignInViewModel signs in with.
 * Results come back through the view model's observer: a failure shows its message, and a success
 * opens the main page and closes this screen. A sign-up started from the options menu returns
 * through onActivityResult, which also goes to the main page, but only when UserControl reports a
 * login.
 */
package com.ralvovio.demo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.demo.PageRouter
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.activity_sign_in.*

class SignInActivity : ParentActivity(), View.OnClickListener {

    // Assigned in onCreated; lateinit, so any access before that throws.
    private lateinit var signInViewModel: UserSignInViewModel

    companion object {
        /**
         * Request code for the sign-up screen; onActivityResult reacts only to results carrying
         * this code.
         */
        var SIGN_UP_CODE = 11111
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        text1.text = getString(R.string.user_sign_in_welcome, getString(R.string.app_name))
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        btnPasswordDisplay.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnForget.setOnClickListener(this)

        // Prefill only when the helper is enabled; each setSelection call puts the cursor after
        // the restored text.
        if (UserSignHelper.getInstance().isEnabled) {
            inputUsername.setText(UserSignHelper.getInstance().username)
            inputUsername.setSelection(inputUsername.text.length)
            inputPassword.setText(UserSignHelper.getInstance().password)
            inputPassword.setSelection(inputPassword.text.length)
        }

        signInViewModel = ViewModelProviders.of(this).get(UserSignInViewModel::class.java)
        signInViewModel.view = this
        // Loading or other states fall to the empty branch, and a failure whose throwable has no
        // message shows nothing.
        signInViewModel.observerData(this, Observer {
            when (it) {
                is Resource.Failure -> it.throwable.message?.let { t -> showMessage(t) }
                is Resource.Success -> {
                    PageRouter.startMain(this)
                    finish()
                }
                else -> {
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sign_in, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is not checked, so every menu item opens sign-up; its result comes back through
        // onActivityResult with SIGN_UP_CODE.
        PageRouter.startSignUpForResult(this, SIGN_UP_CODE)
        return super.onOptionsItemSelected(item)
    }

    override fun onRestart() {
        super.onRestart()
        // Repeats the prefill from onCreated so the fields show the helper's current values when
        // the stopped activity comes back.
        if (UserSignHelper.getInstance().isEnabled) {
            inputUsername.setText(UserSignHelper.getInstance().username)
            inputUsername.setSelection(inputUsername.text.length)
            inputPassword.setText(UserSignHelper.getInstance().password)
            inputPassword.setSelection(inputPassword.text.length)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_UP_CODE && resultCode == Activity.RESULT_OK) {
            // RESULT_OK from sign-up is not enough on its own; the main page opens only if
            // UserControl also reports a login, otherwise the user stays here to sign in.
            if (UserControl.getInstance().isLogin()) {
                PageRouter.startMain(this)
                finish()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPasswordDisplay -> {
                // The button's selected state holds the toggle: selected adds the visible-password
                // variation, unselected keeps the text masked.
                view.isSelected = !view.isSelected
                inputPassword.inputType = if (view.isSelected) {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // Moves the cursor back to the end after the input type changes.
                inputPassword.setSelection(inputPassword.text.length)
            }
            R.id.btnSubmit -> {
                // The username field is sent as the email, and empty fields pass through as empty
                // strings with no check here.
                val login = UserEditor()
                login.email = inputUsername.text.toString()
                login.password = inputPassword.text.toString()
                login.code = inputCode.text.toString()
                signInViewModel.signIn(login)
            }
            R.id.btnForget -> {
                PageRouter.startUserForget(context)
            }
            else -> {
            }
        }
    }
}

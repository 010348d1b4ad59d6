/*
 * Runs the sign-up screen: nickname, email, password, a chosen messaging app with its contact, and
 * an optional emailed code are gathered into a UserEditor for UserSignUpViewModel. A separate
 * UserCodeViewModel requests the code for the typed email, and on success a TimeDowner countdown
 * locks the send button until it completes. RemoteConfigManager decides whether the code fields
 * and the contact group are shown. A successful sign-up sets RESULT_OK and finishes, which
 * SignInActivity checks in onActivityResult, and onDestroy cancels any running countdown.
 */
package com.ralvovio.demo.ui

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.common.utils.TimeDowner
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserCodeViewModel
import com.ralvovio.presentation.vm.user.UserSignUpViewModel
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.activity_sign_up.*
import rx.Subscription

class SignUpActivity : ParentActivity(), View.OnClickListener {

    private lateinit var signUpViewModel: UserSignUpViewModel
    private lateinit var codeViewModel: UserCodeViewModel
    /**
     * Holds the latest countdown subscription so onDestroy can cancel it; it is replaced on each
     * successful code request and stays null if none was made.
     */
    private var countdown: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        btnPasswordDisplay.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnSendCode.setOnClickListener(this)
        text1.text = getString(R.string.user_sign_in_welcome, getString(R.string.app_name))
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        // Without code registration, both the code input and its send button are hidden, so the
        // user cannot enter a code.
        if (!RemoteConfigManager.isCodeRegister()) {
            inputCode.visibility = View.GONE
            btnSendCode.visibility = View.GONE
        }
        signUpViewModel = ViewModelProviders.of(this).get(UserSignUpViewModel::class.java)
        signUpViewModel.view = this
        signUpViewModel.observerData(this, Observer {
            when (it) {
                is Resource.Failure -> it.throwable.message?.let { t -> showMessage(t) }
                is Resource.Success -> {
                    // RESULT_OK tells SignInActivity, which started this screen for a result, that
                    // registration succeeded.
                    showMessage(R.string.user_sign_up_success)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else -> {
                }
            }
        })

        codeViewModel = ViewModelProviders.of(this).get(UserCodeViewModel::class.java)
        codeViewModel.view = this
        codeViewModel.observerData(this, Observer {
            when (it) {
                is Resource.Failure -> {
                    it.throwable.message?.let { t -> showMessage(t) }
                }
                is Resource.Success -> {
                    inputCode.requestFocus()
                    // doOnSubscribe disables the send button as the countdown starts,
                    // doOnCompleted re-enables it and restores its label, and each emitted value s
                    // replaces the label, so 42 shows as "42s".
                    countdown = TimeDowner.countdown(60)
                        .doOnSubscribe {
                            btnSendCode.isEnabled = false
                        }.doOnCompleted {
                            btnSendCode.isEnabled = true
                            btnSendCode.setText(R.string.user_verify_code_send)
                        }
                        .subscribe { s ->
                            btnSendCode.text = String.format("%ds", s)
                        }
                }
                else -> {
                }
            }
        })
        // Contact fields are hidden for targets 5, 6 and 7
        val target = RemoteConfigManager.getTarget()
        // Visible for any target other than the three compared here.
        groupContact.visibility =
            if (target != Config.TARGET_STAFF && target != Config.TARGET_COOL && target != Config.TARGET_SHUSHEN) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its callbacks no longer update this destroyed activity's views.
        countdown?.unsubscribe()
    }

    private fun sendCode() {
        // Calls hideInput, then requests a code for the email typed in the username field; the
        // outcome arrives through codeViewModel's observer.
        hideInput()
        codeViewModel.code(inputUsername.text.toString())
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPasswordDisplay -> {
                view.isSelected = !view.isSelected
                inputPassword.inputType = if (view.isSelected) {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                inputPassword.setSelection(inputPassword.text.length)
            }
            R.id.btnSubmit -> {
                val user = UserEditor()
                user.name = inputNickname.text.toString()
                user.email = inputUsername.text.toString()
                user.password = inputPassword.text.toString()
                // The IM type is the position of the checked radio button in this list
                val productList = arrayListOf(R.id.text1, R.id.wx, R.id.qq, R.id.fb, R.id.tg)
                // Example: with wx checked the index is 1, giving "1"; with nothing checked the id
                // is -1, which is not in the list, so "-1" is sent.
                user.imtype = productList.indexOf(radio.checkedRadioButtonId).toString()
                // The contact text goes into the wechat field whichever app is chosen.
                user.wechat = inputContact.text.toString()
                // The code is sent as emailCode here, while sign-in sends it as code.
                user.emailCode = inputCode.text.toString()
                signUpViewModel.signUp(user)
            }
            R.id.btnSendCode -> {
                sendCode()
            }
            else -> {
            }
        }
    }
}

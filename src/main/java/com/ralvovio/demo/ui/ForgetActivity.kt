package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserForgetResetPwdViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_forget.*

/**
 * Asks for a password reset of the entered e-mail (the only field sent); closes once it is sent.
 */
class ForgetActivity : ParentActivity() {
    private lateinit var resetViewModel: UserForgetResetPwdViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        resetViewModel = ViewModelProviders.of(this).get(UserForgetResetPwdViewModel::class.java)
        resetViewModel.view = this
        // An empty or malformed e-mail comes back as a Failure carrying its message.
        resetViewModel.observerData(this, Observer {
            when (it) {
                is Resource.Failure -> it.throwable.message?.let { t -> showMessage(t) }
                is Resource.Success -> finish()
                else -> {
                }
            }
        })
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val editor = UserEditor()
                editor.email = inputUsername.text.toString()
                resetViewModel.reset(editor)
            }
        })
    }
}

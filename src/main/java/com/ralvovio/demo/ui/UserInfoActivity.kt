/*
 * Fills the account fields once from the UserControl singleton's current values. Nothing is
 * observed, so later changes show only when onCreated runs again.
 */
package com.ralvovio.demo.ui

import android.os.Bundle

import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_user_info.*

/**
 * Shows the signed-in account as UserControl keeps it.
 */
class UserInfoActivity : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        val user = UserControl.getInstance()
        textName.text = user.getUsername()
        textEmail.text = user.getEmail()
        // The VIP level is turned into text with toString and placed into the
        // user_vip_level_format string.
        textVip.text = getString(R.string.user_vip_level_format, user.getVip().toString())
        textVipExpireDate.text = user.getVipExpireDate()
        textMoney.text = user.getBalance()
    }
}

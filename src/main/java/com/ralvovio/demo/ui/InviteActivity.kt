/*
 * Invite screen. Once created, it binds an InviteViewModel to this activity, observes it and asks
 * for the invite once. A Success puts its data's toString into textContent, while failures and
 * other states change nothing on screen.
 */
package com.ralvovio.demo.ui

import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.InviteViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_invite.*

/**
 * Shows what InviteViewModel returns, as text.
 */
class InviteActivity : ParentActivity() {
    private lateinit var inviteViewModel: InviteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        inviteViewModel = ViewModelProviders.of(this).get(InviteViewModel::class.java)
        inviteViewModel.view = this
        inviteViewModel.observerData(this, Observer {
            if (it is Resource.Success) textContent.text = it.data.toString()
        })
        // Runs once for each onCreated, after the observer is in place.
        inviteViewModel.get()
    }
}

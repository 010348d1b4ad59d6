/*
 * Collects a title and content into a TicketEditor, sends it to TicketCreateViewModel and shows a
 * loading indicator. The observer hides the indicator, finishes the activity on success and shows
 * the failure's message otherwise.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.TicketCreateViewModel
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.activity_ticket_create.*

class TicketCreateActivity : ParentActivity() {

    private lateinit var ticketCreateViewModel: TicketCreateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_create)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        // The listener is set before ticketCreateViewModel is assigned, but it runs only on a
        // click, which comes after this method has finished.
        btnConfirm.setOnClickListener {
            val item = TicketEditor().apply {
                title = inputTitle.text.toString()
                content = inputContent.text.toString()
            }
            ticketCreateViewModel.create(item)
            showLoading()
        }
        ticketCreateViewModel = ViewModelProviders.of(this)
            .get(TicketCreateViewModel::class.java)
        ticketCreateViewModel.observerData(this, object : Observer<Resource<Response>?> {
            override fun onChanged(resource: Resource<Response>?) {
                // Loading is hidden on every update, including ones that are neither success nor
                // failure.
                hideLoading()
                when (resource) {
                    is Resource.Success -> {
                        finish()
                    }
                    is Resource.Failure -> {
                        // A failure with no message shows an empty string.
                        showMessage(resource.throwable.message ?: "")
                    }
                    else -> {}
                }
            }
        })
    }
}

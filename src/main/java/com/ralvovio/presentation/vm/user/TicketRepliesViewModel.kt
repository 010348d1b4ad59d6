/*
 * Loads the replies for the ticket with the given id through netDataStore.ticketReplies,
 * forwarding a null id unchanged to the inherited request.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketRepliesViewModel(application: Application) :
    BaseViewModel<List<Reply>, Resource<List<Reply>>>(application) {
    
    fun replies(id: String?) {
        request(
            netDataStore.ticketReplies(id)
        )
    }
}

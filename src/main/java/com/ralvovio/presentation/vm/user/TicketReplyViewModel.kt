/*
 * Posts a reply described by a TicketEditor through netDataStore.ticketReply and passes the
 * Response observable to the inherited request. Nothing in the editor is checked here.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketReplyViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    fun reply(editor: TicketEditor) {
        request(
            netDataStore.ticketReply(editor)
        )
    }
}

/*
 * Submits a new ticket built from a TicketEditor through netDataStore.ticketCreate and passes the
 * Response observable to the inherited request. No fields are validated here.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketCreateViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    fun create(editor: TicketEditor) {
        request(
            netDataStore.ticketCreate(editor)
        )
    }
}

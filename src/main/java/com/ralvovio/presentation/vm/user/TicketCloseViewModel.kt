/*
 * Closes the ticket with the given id through netDataStore.ticketClose and passes the Response
 * observable to the inherited request.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketCloseViewModel(application: Application) :
    BaseViewModel<Response, Resource<Response>>(application) {
    
    /**
     * The id may be null and is passed on unchecked.
     */
    fun close(id: String?) {
        request(
            netDataStore.ticketClose(id)
        )
    }
}

/*
 * Loads one Ticket by id through netDataStore.ticketDetail and passes the observable to the
 * inherited request. A null id is forwarded as is.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketDetailViewModel(application: Application) :
    BaseViewModel<Ticket, Resource<Ticket>>(application) {
    
    fun get(id: String?) {
        request(
            netDataStore.ticketDetail(id)
        )
    }
}

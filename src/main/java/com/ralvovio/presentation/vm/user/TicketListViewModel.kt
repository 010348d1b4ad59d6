/*
 * Loads the user's ticket list from netDataStore.tickets() and passes that observable to the
 * inherited request as Resource<List<Ticket>>.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class TicketListViewModel(application: Application) :
    BaseViewModel<List<Ticket>, Resource<List<Ticket>>>(application) {
    
    fun list() {
        request(
            netDataStore.tickets()
        )
    }
}

/*
 * Shows the user's tickets in a refreshable list. Each row can open the ticket or close it, and
 * the options menu opens ticket creation. Two view models feed the screen: the list model replaces
 * the adapter's contents and sets the list to success, empty or error, and the close model's
 * success triggers a new list request. Every fetch goes through getData, which first puts the list
 * into its loading state. The list is also reloaded when the activity restarts, for example on
 * returning from ticket creation.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.extension.stateText
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.TicketCloseViewModel
import com.ralvovio.presentation.vm.user.TicketListViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_ticket_list.*
import kotlinx.android.synthetic.main.item_ticket.view.*

import org.jetbrains.anko.startActivity

class TicketListActivity : ParentActivity() {
    private lateinit var ticketListViewModel: TicketListViewModel
    /**
     * The close buttons in each ItemHolder call this through the inner-class chain, so it must be
     * initialised before any row is bound.
     */
    internal lateinit var ticketCloseViewModel: TicketCloseViewModel
    /**
     * Null until onCreated creates the adapter, so the observer reaches it with safe calls.
     */
    private var adapter: ItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_list)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        recycler.layoutManager = LinearLayoutManager(context)
        val margin = context.resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall2)
        recycler.recycler.addItemDecoration(LinearItemDecoration(margin, margin, margin))
        // Only pull-to-refresh and error retry are wired; the whole list arrives from a single
        // list() call.
        recycler.setLoadMoreEnabled(false)
        recycler.setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                // A pull gesture passes true so the loading indicator shows as a refresh rather
                // than a first load.
                getData(true)
            }
        })
        recycler.setOnErrorListener(object : OnPlusErrorClickListener {
            override fun onErrorClick() {
                // Retrying after an error uses the plain loading state, the same as the first
                // load.
                getData()
            }
        })

        val newAdapter = ItemAdapter(context)
        adapter = newAdapter
        recycler.setAdapter(newAdapter)

        ticketListViewModel = ViewModelProviders.of(this)
            .get(TicketListViewModel::class.java)
        ticketListViewModel.observerData(this, object : Observer<Resource<List<Ticket>>?> {
            override fun onChanged(resource: Resource<List<Ticket>>?) {
                if (null == resource) {
                    return
                }
                if (resource is Resource.Success) {
                    // Clearing first makes each Success replace the rows. A reload after closing
                    // ticket 7 re-inserts every ticket, and ticket 7 comes back marked closed.
                    adapter?.clear()
                    adapter?.insertRange(resource.data, false)
                    // Null data counts as not empty here, so it reaches notifySuccess with nothing
                    // inserted.
                    if (resource.data?.isEmpty() == true) {
                        recycler.notifyEmpty()
                    } else {
                        recycler.notifySuccess()
                    }
                } else if (resource is Resource.Failure) {
                    recycler.notifyError()
                }
            }
        })

        ticketCloseViewModel = ViewModelProviders.of(this)
            .get(TicketCloseViewModel::class.java)
        ticketCloseViewModel.view = this
        ticketCloseViewModel.observerData(this, object : Observer<Resource<Response>?> {
            override fun onChanged(resource: Resource<Response>?) {
                if (null == resource) {
                    return
                }
                if (resource is Resource.Success) {
                    // Reloading after a close makes the closed row rebind with its close button
                    // hidden.
                    getData()
                }
            }
        })
        // Runs after both observers are registered, so the first result is not missed.
        getData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_ticket, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item opens ticket creation, whichever one was picked.
        startActivity<TicketCreateActivity>()
        return super.onOptionsItemSelected(item)
    }

    override fun onRestart() {
        super.onRestart()
        // Refresh when coming back to this screen, so tickets created or changed elsewhere appear.
        getData(true)
    }

    // 查询列表
    private fun getData(refresh: Boolean = false) {
        recycler.notifyLoading(if (refresh) LoadingType.Refresh else LoadingType.Get)
        ticketListViewModel.list()
    }

    inner class ItemAdapter(context: Context) : AdapterPlus<Ticket>(context) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
            inflater: LayoutInflater
        ): ViewHolderPlus<Ticket> {
            return ItemHolder(createView(R.layout.item_ticket, parent))
        }

        inner class ItemHolder(view: View) : ViewHolderPlus<Ticket>(view) {
            init {
                itemView.btnView.setOnClickListener {
                    // The bound ticket goes to TicketActivity under the "data" extra key.
                    context.startActivity<TicketActivity>("data" to itemObject)
                }
                itemView.btnClose.setOnClickListener {
                    // The result arrives through the close observer registered in onCreated, not
                    // here.
                    ticketCloseViewModel.close(itemObject.id)
                }
            }

            override fun onBinding(position: Int, item: Ticket?) {
                itemView.textName.text = "#${item?.id} - ${item?.title}"
                itemView.textDate.text = UiStyleFormat.formatDate(item?.createDate?.time)
                itemView.textStatus.text = item?.stateText()
                // Only tickets not yet closed offer the close button.
                itemView.btnClose.visibility = if (item?.isClosed == true) View.GONE else View.VISIBLE
            }
        }
    }
}

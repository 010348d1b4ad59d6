/*
 * Shows the user's orders in a list that reloads on pull-to-refresh and on a tap of the error
 * view. onCreated configures the recycler widget, gets OrderListViewModel, observes its Resource
 * results and then starts the first load. A Success result replaces the adapter's contents, or
 * shows the empty state when the list is null or empty. A Failure shows the error state.
 * Pull-to-refresh and error retry both end in listViewModel.list() and differ only in the
 * LoadingType passed to notifyLoading.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.order.OrderListViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_orders.*

class OrderListActivity : ParentActivity() {
    // Assigned in onCreated after the listeners that use it are registered, which is fine because
    // those listeners read it only when they fire.
    private lateinit var listViewModel: OrderListViewModel
    // Created in onCreated; the observer reaches it through safe calls.
    private var adapter: ItemAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set here because ParentActivity runs onCreated later, and the
        // synthetic recycler reference needs this layout.
        setContentView(R.layout.activity_orders)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        recycler.setLayoutManager(LinearLayoutManager(context))
        recycler.setLoadMoreEnabled(false)
        recycler.setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                // Uses the Refresh loading type, while a first load or a retry uses Get through
                // requestList.
                recycler.notifyLoading(LoadingType.Refresh)
                listViewModel.list()
            }
        })
        recycler.setOnErrorListener(object : OnPlusErrorClickListener {
            override fun onErrorClick() {
                requestList()
            }
        })
        // Both spacing values come from the sizeMarginSmall dimension, converted to whole pixels.
        recycler.getRecycler().addItemDecoration(LinearItemDecoration(
            0,
            LinearItemDecoration.Orientation.Vertical,
            context.resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall),
            context.resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall)
        ))
        adapter = ItemAdapter(context)
        recycler.setAdapter(adapter)

        //list vm
        listViewModel = ViewModelProviders.of(this).get(OrderListViewModel::class.java)
        listViewModel.observerData(this, object : Observer<Resource<List<Order>>?> {
            override fun onChanged(resource: Resource<List<Order>>?) {
                if (resource is Resource.Success) {
                    // The old rows are cleared before the empty check, so an empty reload leaves
                    // no stale orders behind the empty state.
                    adapter?.clear()
                    resource.data.run {
                        if (isNullOrEmpty()) {
                            recycler.notifyEmpty()
                            // This return leaves onChanged itself, because run is inline, so
                            // notifySuccess is skipped for empty data.
                            return
                        }

                    }
                    adapter?.insertRange(resource.data, false)
                    recycler.notifySuccess()
                } else if (resource is Resource.Failure) {
                    // Any other Resource state, or a null resource, changes nothing on screen.
                    recycler.notifyError()
                }
            }
        })
        // First load, made only after the observer is registered.
        requestList()
    }

    private fun requestList() {
        recycler.notifyLoading(LoadingType.Get)
        listViewModel.list()
    }


    /**
     * adapter
     * */
    inner class ItemAdapter(context: Context) : AdapterPlus<Order>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int, inflater: LayoutInflater): ViewHolderPlus<Order> {
            return ItemHolder(createView(R.layout.item_order, parent))
        }

        inner class ItemHolder(view: View) : ViewHolderPlus<Order>(view) {
            override fun onBinding(position: Int, t: Order?) {
                // A null order or plan gives a null name. A missing price is formatted as "0.00",
                // and a missing creation time as 0L.
                itemView.findViewById<TextView>(R.id.textName).text = t?.plan?.name
                itemView.findViewById<TextView>(R.id.textPrice).text = UiStyleFormat.formatPrice(t?.price ?: "0.00")
                itemView.findViewById<TextView>(R.id.textDate).text = UiStyleFormat.formatDate(t?.createTime?.time ?: 0L)
            }
        }
    }

}

/*
 * Shows a pull-to-refresh list of notifications supplied by NoticesViewModel. onCreated sets up
 * the recycler, its adapter and its spacing, subscribes to the view model's results, and then asks
 * for the first load. Each pull-to-refresh calls get again. A Success result replaces the
 * adapter's whole contents and ends the recycler's loading state. A Failure switches the recycler
 * to its error state. The refresh listener reads noticesViewModel only when it fires, so it
 * depends on the assignment made later in onCreated.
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
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.common.widget.text.TextViewPlus
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.NoticesViewModel
import com.ralvovio.ui.R

class NotificationActivity : ParentActivity() {
    /**
     * Nullable because it is built in onCreated. The observer reaches it through safe calls.
     */
    private var itemAdapter: ItemAdapter? = null
    private lateinit var noticesViewModel: NoticesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_list)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).layoutManager = LinearLayoutManagerWrapper(this)
        // With load-more off, only the initial call and pull-to-refresh ever request data.
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).setLoadMoreEnabled(false)
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                noticesViewModel.get()
            }
        })
        itemAdapter = ItemAdapter(this)
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).adapter = itemAdapter
        // The same small margin is passed for all three spacing arguments of the decoration.
        val size = context.resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall2)
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).recycler.addItemDecoration(LinearItemDecoration(size, size, size))
        // A change duration of zero stops the cross-fade animation when items are rebound after a
        // reload.
        findViewById<PlusDefaultRecyclerView>(R.id.recycler).recycler.itemAnimator?.changeDuration = 0
        noticesViewModel = ViewModelProviders.of(this).get(NoticesViewModel::class.java)
        noticesViewModel.observerData(this, object : Observer<Resource<List<Notification>>?> {
            override fun onChanged(t: Resource<List<Notification>>?) {
                // The list is cleared before inserting, so each response replaces the shown items
                // instead of appending to them. Any other Resource state, or null, leaves the list
                // and the recycler as they are.
                if (t is Resource.Success) {
                    itemAdapter?.clear()
                    itemAdapter?.insertRange(t.data)
                    findViewById<PlusDefaultRecyclerView>(R.id.recycler).notifySuccess()
                } else if (t is Resource.Failure) {
                    findViewById<PlusDefaultRecyclerView>(R.id.recycler).notifyError()
                }
            }
        })
        // Starts the first load. Later loads come only from the refresh listener.
        noticesViewModel.get()
    }

    /**
     * Inner class, so it has access to the activity. Each row inflates item_notification and shows
     * one Notification.
     */
    inner class ItemAdapter(context: Context) : AdapterPlus<Notification>(context) {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int, inflater: LayoutInflater?): ViewHolderPlus<Notification> {
            return ItemHolder(createView(R.layout.item_notification, parent))
        }

        inner class ItemHolder(itemView: View) : ViewHolderPlus<Notification>(itemView) {
            /**
             * If data is null, all three fields are set to null text.
             */
            override fun onBinding(position: Int, data: Notification?) {
                itemView.findViewById<TextViewPlus>(R.id.textTitle).text = data?.title
                itemView.findViewById<TextView>(R.id.textContent).text = data?.content
                itemView.findViewById<TextView>(R.id.textDate).text = data?.time
            }
        }
    }
}

/*
 * Shows the store's purchase plans in a pull-to-refresh list and reloads them on demand.
 * onViewCreated sets up the list and its spacing, then hooks refresh and error-retry to
 * PlanListViewModel.list(). It observes the results and fires the first request; every outcome
 * reaches the screen through that one observer. The fragment is registered on RxBus from onCreate
 * to onDestroy, so a sign-in change to User reloads the plans. The nested ItemAdapter and
 * ItemHolder draw each Plan, with a purchase button that opens OrderActivity and an inner list of
 * extra content lines.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PlanListViewModel
import com.ralvovio.ui.BuildConfig
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.fragment_main_store_v2b.view.*
import kotlinx.android.synthetic.main.item_store_plan.view.*
import org.jetbrains.anko.startActivity

class MainStorePageFragment : ParentFragment() {

    companion object {
        fun newInstance(): MainStorePageFragment {
            val args = Bundle()
            val fragment = MainStorePageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both lateinit fields are set in onViewCreated, and every callback and the RxBus handler
     * reads them, so nothing may use them before the view exists.
     */
    private lateinit var adapter: ItemAdapter
    private lateinit var planListViewModel: PlanListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration pairs with the unregister in onDestroy, and while it holds,
        // onSignStatusChanged receives tagged events.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_store_v2b, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().recycler.layoutManager = LinearLayoutManagerWrapper(context)
        // Paging is off, so the full plan list always comes from one list() call, and only refresh
        // or error-retry fetches it again.
        requireView().recycler.setLoadMoreEnabled(false)
        adapter = ItemAdapter(requireContext())
        requireView().recycler.adapter = adapter
        // The callback only sets the refresh loading state and asks for data; the new list reaches
        // the screen through the observer set up below.
        requireView().recycler.setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                requireView().recycler.notifyLoading(LoadingType.Refresh)
                planListViewModel.list()
            }
        })
        // Retry after an error uses the same Get loading state as the first request in
        // requestList.
        requireView().recycler.setOnErrorListener(object : OnPlusErrorClickListener {
            override fun onErrorClick() {
                requireView().recycler.notifyLoading(LoadingType.Get)
                planListViewModel.list()
            }
        })
        // The ?. chain skips the item decoration entirely when context or its resources is null.
        context?.resources?.apply {
            val size = getDimensionPixelOffset(R.dimen.sizeMargin)

            // Styles other than the left one also leave room for the status bar
            val offsetTop = if (BuildConfig.UI_STYLE == BuildConfig.UI_STYLE_LEFT) {
                size
            } else {
                size +
                        requireContext().resources.getDimensionPixelOffset(R.dimen.sizeMarginStatusBar)
            }

            // The second argument is the top offset. For example, with sizeMargin at 16px and
            // sizeMarginStatusBar at 24px, non-left styles pass 40 there while the other two
            // arguments stay 16. The decoration goes on the inner recycler of the custom widget.
            requireView().recycler.recycler.addItemDecoration(
                LinearItemDecoration(
                    size, offsetTop, size
                )
            )
        }

        // The ViewModel is scoped to this fragment and must be assigned before requestList below,
        // because requestList calls it at once.
        planListViewModel = ViewModelProviders.of(this).get(PlanListViewModel::class.java)
        // The observer is tied to this fragment's lifecycle, and Resource states other than
        // Success and Failure are ignored.
        planListViewModel.observerData(this, Observer {
            if (it is Resource.Success) {
                val data = it.data
                // A null list and an empty list both show the empty state, and the adapter keeps
                // whatever items it already held.
                if (data.isNullOrEmpty()) {
                    requireView().recycler.notifyEmpty()
                } else {
                    requireView().recycler.notifySuccess()
                    // Clearing before inserting replaces the list outright, so a refresh never
                    // piles new plans on top of old ones.
                    adapter.clear()
                    adapter.insertRange(data, false)
                }
            } else if (it is Resource.Failure) {
                requireView().recycler.notifyError()
            }
        })

        requestList()
    }

    private fun requestList() {
        requireView().recycler.notifyLoading(LoadingType.Get)
        planListViewModel.list()
    }

    /**
     * The tag string must match the posted event's tag exactly, and handling runs on the main
     * thread so the view can be touched.
     */
    @Subscribe(
        tags = [Tag("sign_in_status_changed")],
        thread = EventThread.MAIN_THREAD
    )
    fun onSignStatusChanged(status: RxTag.SignInStatus) {
        // Only a change to User triggers a reload; every other status leaves the list as it is.
        if (status == RxTag.SignInStatus.User) {
            planListViewModel.list()
        }
    }

    class ItemAdapter(context: Context) : AdapterPlus<Plan>(context) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
            inflater: LayoutInflater
        ): ViewHolderPlus<Plan> {
            return ItemHolder(createView(R.layout.item_store_plan, parent))
        }

        class ItemHolder(itemView: View) : ViewHolderPlus<Plan>(itemView) {
            /**
             * Each holder owns its own ContentAdapter for the plan's extra lines.
             */
            private val contentAdapter = ContentAdapter(context)

            init {
                // itemObject is read when the button is clicked, so the plan passed as "data" is
                // the one bound at that moment, even after the holder is recycled.
                itemView.btnPurchase.setOnClickListener {
                    context.startActivity<OrderActivity>("data" to itemObject)
                }

                itemView.recyclerContent.layoutManager = LinearLayoutManager(context)
                itemView.recyclerContent.adapter = contentAdapter
                itemView.recyclerContent.addItemDecoration(
                    LinearItemDecoration(
                        context.resources.getDimensionPixelSize(
                            R.dimen.size_5
                        )
                    )
                )

                // The bottom info is hidden only for remote target 5
                itemView.groupInfoBottom.visibility =
                    if (RemoteConfigManager.getTarget() == Config.TARGET_STAFF) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }

            override fun onBinding(position: Int, item: Plan) {
                itemView.textName.text = item.name
                // With price 30 this reads "￥30 (" followed by the formatted bandwidth and
                // levelExpire text and ")".
                itemView.textPrice.text = "￥${item.price} (" +
                        context.getString(
                            R.string.shop_plan_include_format,
                            item.content?.bandwidth,
                            item.content?.levelExpire
                        ) + ")"
                itemView.textLevel.text = "Lv.${item.content!!.level}"
                itemView.textClient.text = item.content!!.connector.toString()
                itemView.textSpeed.text = "${item.content!!.speedLimited}Mbps"
                // A missing levelExpire falls back to "0" in the format.
                itemView.textAccountValid.text = context.getString(
                    R.string.shop_plan_config_account_valid_format,
                    item.content?.levelExpire ?: "0"
                )
                itemView.textResetCycle.text = context.getString(
                    R.string.shop_plan_config_account_valid_format,
                    item.content?.reset ?: "0"
                )
                itemView.textResetFreq.text = context.getString(
                    R.string.shop_plan_include_format,
                    item.content?.resetValue ?: "0",
                    item.content?.resetExpire ?: "0"
                )

                contentAdapter.clear()
                // Clearing first keeps a recycled holder from showing the previous plan's lines.
                // Kotlin split keeps empty pieces, so "a;b;" gives three entries, the last one
                // empty.
                contentAdapter.insertRange(item.content?.contentExtra?.split(";"), false)
            }
        }
    }
}

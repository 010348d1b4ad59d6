/*
 * Lists the installed apps returned by ConnectManagerProxy and lets the user choose which ones go
 * through the proxy. The chosen package names live in the adapter's proxyList set. That set is
 * seeded from the newline-separated ConnectManagerProxy.proxyAppList and written back by
 * updateProxyedApp after each change. Apps load off the main thread, are cached in adapter.apps,
 * marked, sorted and inserted on the main thread, while search text goes through the adapter's
 * Filter, which rebuilds the shown rows from apps. A popup menu either marks the packages named by
 * RemoteConfigManager.connectedProxyList or clears every choice.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.icu.text.Collator
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.ProxyApp
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.ui.R
import java.util.Locale
import kotlinx.android.synthetic.main.activity_proxy_app.*
import kotlinx.android.synthetic.main.item_proxy_app.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ProxyAppActivity : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_app)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        // Restored before the listener is attached, so this assignment does not run the listener,
        // which uses adapter before it is assigned below.
        switchProxy.isChecked = ConnectManagerProxy.proxyApp
        switchProxy.setOnCheckedChangeListener { _, checked ->
            ConnectManagerProxy.proxyApp = checked
            // Every row is rebound because onBinding reads ConnectManagerProxy.proxyApp to enable
            // rows and set their switches.
            adapter.notifyDataSetChanged()
        }

        recycler.layoutManager = LinearLayoutManager(context)
        adapter = ItemAdapter(context)
        recycler.adapter = adapter
        val proxyAppRawList: String = ConnectManagerProxy.proxyAppList
        // Seeding proxyList before loading lets isProxiedApp in the map step mark the saved
        // choices.
        adapter.proxyList.addAll(proxyAppRawList.lines())

        ///显示加载中
        showLoading()
        //加载app
        ConnectManagerProxy.getAppList()
                //缓存app
                .doOnNext {
                    adapter.apps.clear()
                    // apps holds references to the same ProxyApp objects that are emitted, so the
                    // isProxy flags set next show through it, but it keeps the loaded order
                    // because only the emitted list is sorted.
                    adapter.apps.addAll(it)
                }
                //排序
                .map { apps ->
                    apps.forEach {
                        it.isProxy = isProxiedApp(it)
                    }
                    (apps as MutableList<ProxyApp>).sortWith(NamedSort())
                    // Both sorts are stable, so items that ProxyApp.compareTo ranks equal keep the
                    // name order from the first pass.
                    apps.sortWith(EnableSort())
                    return@map apps
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    //显示加载
                    adapter.insertRange(it, false)
                    // The error branch also hides the loading view, so a failed load does not
                    // leave it showing.
                    hideLoading()
                }, {
                    it.printStackTrace()
                    hideLoading()
                })

        search.onActionViewCollapsed()
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Filter runs performFiltering on a worker thread and publishResults on the main
                // thread.
                adapter.filter.filter(newText)
                return true
            }
        })

        actionMore.setOnClickListener {
            val pop = PopupMenu(context, it)
            pop.menuInflater.inflate(R.menu.menu_proxy_app, pop.menu)
            pop.show()
            pop.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.actionAuto -> {

                        // Auto turns proxying on with an empty choice set, then marks only the
                        // packages from the remote list.
                        resetProxy()
                        ConnectManagerProxy.proxyApp = true
                        ConnectManagerProxy.setProxyAppList(null)
                        switchProxy.isChecked = true

                        showLoading()
                        RemoteConfigManager.connectedProxyList().subscribe(object : Action1<List<String>?> {
                            override fun call(list: List<String>?) {
                                adapter.list.forEach {
                                    // Only rows currently in adapter.list that also appear in the
                                    // remote list are marked. A null list marks none.
                                    if (list?.contains(it.packageName) == true) {
                                        it.isProxy = true
                                        adapter.proxyList.add(it.packageName)
                                    }
                                }
                                adapter.list.sortWith(EnableSort())
                                // Saves through apps rather than list, so every loaded app whose
                                // package is now in proxyList is stored.
                                updateProxyedApp()
                                hideLoading()
                                adapter.notifyDataSetChanged()
                            }
                        }, Action1 { hideLoading() })
                        true
                    }
                    R.id.actionReset -> {
                        // Reset clears all choices and turns proxying off.
                        resetProxy()
                        ConnectManagerProxy.proxyApp = false
                        ConnectManagerProxy.setProxyAppList(null)
                        switchProxy.isChecked = false
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Unmarks and name-sorts the shown rows, then refilters with an empty query, which rebuilds
     * from all of apps with flags recomputed from the now-empty proxyList.
     */
    fun resetProxy() {
        adapter.proxyList.clear()
        adapter.list.forEach {
            it.isProxy = false
        }
        adapter.list.sortWith(NamedSort())
        adapter.filter.filter("")

    }

    fun isProxiedApp(app: ProxyApp): Boolean {
        // proxyList is the source of truth, and the isProxy flags are derived from it at load
        // time, during filtering and by auto.
        return adapter.proxyList.contains(app.packageName)
    }

    fun updateProxyedApp() {
        // Filters on the calling thread, then observeOn hands the resulting list, kept in apps
        // order, to setProxyAppList on a new thread.
        Observable.from(adapter.apps)
                .filter({
                    isProxiedApp(it)
                })
                .toList()
                .observeOn(Schedulers.newThread())
                .subscribe({ ConnectManagerProxy.setProxyAppList(it) })
    }

    internal lateinit var adapter: ItemAdapter

    inner class ItemAdapter(context: Context) : AdapterPlus<ProxyApp>(context), Filterable {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int, inflater: LayoutInflater): ViewHolderPlus<ProxyApp> {
            return ItemHolder(createView(R.layout.item_proxy_app, parent))
        }

        val apps: MutableList<ProxyApp> = ArrayList()
        /**
         * Because this is a set, a package added by both the saved list and auto is kept only
         * once.
         */
        val proxyList = HashSet<String>()
        override fun getFilter(): Filter = filterImpl
        private val filterImpl = object : Filter() {

            // An empty query or an empty apps list returns every app. Otherwise it keeps apps
            // whose label or package contains the query as a case-sensitive substring. For
            // example, "map" keeps package "a.maps" but not an app whose only match is the label
            // "Maps".
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val result = FilterResults()
                val newResult = ArrayList<ProxyApp>()


                //如果初始为空,或者查询为空,直接全部返回
                if (FieldUtils.isEmpty(apps) || TextUtils.isEmpty(constraint)) {
                    newResult.addAll(apps)
                } else {
                    apps.forEach {
                        try {
                            //模糊查询包名或者label
                            if (it.name.toString().contains(constraint) ||
                                    it.packageName.contains(constraint)) {
                                newResult.add(it)
                            }
                        } catch (e: Exception) {
                            // A failing entry is skipped, so one bad app does not end the
                            // filtering.
                            e.printStackTrace()
                        }
                    }
                }

                //代理状态更新
                newResult.forEach { it.isProxy = isProxiedApp(it) }
                // Same two-pass ordering as the initial load.
                newResult.sortWith(NamedSort())
                newResult.sortWith(EnableSort())

                result.values = newResult
                result.count = newResult.size

                return result
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // The old rows are cleared first, so if the cast fails the list stays empty.
                clear()
                try {
                    insertRange(results.values as List<ProxyApp>, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        inner class ItemHolder(itemView: View) : ViewHolderPlus<ProxyApp>(itemView) {

            init {
                // A tap toggles the package in proxyList, rebinds only this row and saves the
                // whole choice set.
                itemView.setOnClickListener {
                    if (isProxiedApp(itemObject)) {
                        proxyList.remove(itemObject.packageName)
                    } else {
                        proxyList.add(itemObject.packageName)
                    }
                    change(position)
                    updateProxyedApp()
                }
            }

            override fun onBinding(position: Int, proxyApp: ProxyApp) {
                // While proxying is off, rows are disabled, and a disabled view does not pass taps
                // to the click listener.
                itemView.isEnabled = ConnectManagerProxy.proxyApp
                itemView.image.setImageDrawable(proxyApp.icon)
                itemView.textName.text = proxyApp.name
                itemView.textPackage.text = proxyApp.packageName
                // Reads proxyList directly rather than isProxy, so the switch stays correct even
                // when a flag is stale.
                itemView.switchEnable.isChecked = ConnectManagerProxy.proxyApp && isProxiedApp(proxyApp)
            }

        }
    }

    class NamedSort : Comparator<ProxyApp> {
        override fun compare(o1: ProxyApp?, o2: ProxyApp?): Int {
            // Names are compared with a Locale.CHINA collator, using android.icu on Android N and
            // later and java.text on earlier versions.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Collator.getInstance(Locale.CHINA).compare(o1?.name, o2?.name)
            } else {
                java.text.Collator.getInstance(Locale.CHINA).compare(o1?.name, o2?.name)
            }
        }
    }

    class EnableSort : Comparator<ProxyApp> {
        /**
         * Delegates to ProxyApp.compareTo. A null first item compares as equal to anything.
         */
        override fun compare(o1: ProxyApp?, o2: ProxyApp?): Int = o1?.compareTo(o2) ?: 0
    }
}

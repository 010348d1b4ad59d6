/*
 * Shows the connection lines held by ConnectManagerProxy or loaded through LineListViewModel in a
 * pull-to-refresh list, lets the user pick the current line, and measures each row's speed or ping
 * on request. onCreated sets up the list and observes the view model, and updateLine fills the
 * adapter, sorting by type and marking the current line. Measurement is a per-row state machine
 * stored on each Line: a click or menu action sets Request, the next bind starts the work and sets
 * Running, and the result sets Finish. Lifecycle callbacks pass prepare, resume, pause and destroy
 * on to the ad extensions.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Line
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.demo.utils.NetworkUtils
import com.ralvovio.demo.utils.adv.extension.destroy as destroyAds
import com.ralvovio.demo.utils.adv.extension.displayNative
import com.ralvovio.demo.utils.adv.extension.pause
import com.ralvovio.demo.utils.adv.extension.prepare
import com.ralvovio.demo.utils.adv.extension.resume
import com.ralvovio.demo.extension.locationFlag
import com.ralvovio.demo.extension.locationName
import com.ralvovio.demo.extension.getName
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import com.ralvovio.ui.R

import kotlinx.android.synthetic.main.activity_line_list.*

import rx.Observable

class LineListActivity : ParentActivity() {
    /**
     * Null until onCreated builds it; the observer, the menu handler and updateLine reach it only
     * through safe calls.
     */
    private var linesAdapter: ItemAdapter? = null
    private lateinit var linesViewModel: LineListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view accessors used in onCreated, such as recycler, resolve against this
        // layout, so it must be set first.
        setContentView(R.layout.activity_line_list)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        recycler.layoutManager = LinearLayoutManagerWrapper(this)
        // With load-more off, pull-to-refresh is the only gesture that fetches again; it goes
        // through requestLine(true).
        recycler.setLoadMoreEnabled(false)
        recycler.setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                requestLine(true)
            }
        })
        linesAdapter = ItemAdapter(this)
        recycler.adapter = linesAdapter
        val padding = context.resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall2)
        // One margin value is passed for all three spacing arguments of the decoration.
        recycler.recycler.addItemDecoration(LinearItemDecoration(padding, padding, padding))
        // A zero change duration lets the many per-row rebinds during measurement swap content
        // without a change animation.
        recycler.recycler.itemAnimator?.changeDuration = 0
        linesViewModel = ViewModelProviders.of(this).get(LineListViewModel::class.java)
        // Each result from linesViewModel.list() arrives here, whether the fetch began at start-up
        // or from a refresh.
        linesViewModel.observerData(this, object : Observer<Resource<List<Line>>?> {
            override fun onChanged(resource: Resource<List<Line>>?) {
                if (resource is Resource.Success) {
                    // The adapter is cleared first so the rows shown come only from this result.
                    linesAdapter?.clear()
                    resource.data?.let {
                        updateLine(it.toMutableList())
                    }
                    resource.data?.forEach {
                        Logs._d("${it.getName()} ${it.host} ${it.port}")
                    }
                } else if (resource is Resource.Failure) {
                    // A Failure switches the list to its error state; any other Resource kind
                    // changes nothing here.
                    recycler.notifyError()
                }
            }
        })
        // Lines already held by ConnectManagerProxy are shown at once with no fetch; a fetch
        // happens only when that list is null or empty.
        val heldLines = ConnectManagerProxy.getLines()
        if (heldLines?.isNotEmpty() == true) {
            updateLine(heldLines.toMutableList())
        } else {
            requestLine()
        }
        // Ad preparation starts only after the list and its first data source are set up.
        prepare()
    }

    override fun onResume() {
        super.onResume()
        // resume, pause and destroyAds are the ad extension calls, kept paired with the activity
        // lifecycle.
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyAds()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_line_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Rows are marked only when the list is not empty and no connection is active; while
        // connected, the user gets a message and no row changes.
        val measure: (measurePing: Boolean) -> Unit = { measurePing ->
            if (linesAdapter?.list?.isEmpty() != true) {
                if (ConnectManagerProxy.isConnected()) {
                    showMessage(R.string.connect_line_delay_connected)
                } else {
                    linesAdapter?.list?.forEach {
                        // Marking every row as Request and rebinding starts a measurement on each
                        // row through onBinding. measure(true) measures ping and measure(false)
                        // measures speed.
                        if (measurePing) it.pingState = Line.Companion.State.Request
                        else it.speedState = Line.Companion.State.Request
                    }
                    // A full data-set change rebinds every row, so every row marked Request starts
                    // its measurement at once.
                    linesAdapter?.notifyDataSetChanged()
                }
            }
        }
        when (item.itemId) {
            R.id.actionSpeed -> {
                measure(false)
            }
            R.id.actionPing -> {
                measure(true)
            }
        }
        // Both menu actions still fall through to the parent handler.
        return super.onOptionsItemSelected(item)
    }

    /**
     * refresh picks LoadingType.Refresh for pull-to-refresh and LoadingType.Get for the first
     * load; the result comes back through the observer.
     */
    private fun requestLine(refresh: Boolean = false) {
        linesViewModel.list()
        recycler.notifyLoading(if (refresh) LoadingType.Refresh else LoadingType.Get)
    }

    /**
     * Loading state is set from emptiness before sorting, and a non-empty list also shows the
     * native ad.
     */
    private fun updateLine(lines: MutableList<Line>) {
        if (FieldUtils.isEmpty(lines)) {
            recycler.notifyEmpty()
        } else {
            recycler.notifySuccess()
            displayNative()
        }
        if (lines.size > 1) {
            // Sorting by type groups rows of the same type; the sort happens before insertion, so
            // the selected index below matches the sorted order.
            lines.sortBy { it.type }
        }
        linesAdapter?.insertRange(lines, false)
        var selectIndex = 0
        ConnectManagerProxy.getLine()?.let {
            // indexOf gives -1 when the current line is not in the list; that becomes 0, so the
            // first row becomes current.
            selectIndex = lines.indexOf(it).coerceAtLeast(0)
        }
        if (lines.isNotEmpty() && lines.size > selectIndex) {
            linesAdapter?.selectId = lines[selectIndex].id
            // The chosen line is written back, so a current line missing from the new list is
            // replaced by the first row.
            ConnectManagerProxy.setLine(lines[selectIndex])
        }
        // The list scrolls to two rows above the selected one: a selected index of 5 scrolls to 3,
        // and an index of 1 scrolls to 0.
        recycler.recycler.scrollToPosition((selectIndex - 2).coerceAtLeast(0))
    }

    /**
     * Returns null for a null line; a failing ping turns into a value of -1 instead of an error,
     * which the Finish branch then shows in the last color.
     */
    private fun testPing(line: Line?): Observable<Int>? {
        return line?.let {
            NetworkUtils.execPing(it.host, it.port).onErrorResumeNext {
                Observable.just(-1)
            }
        }
    }

    inner class ItemAdapter(context: Context) : AdapterPlus<Line>(context) {
        /**
         * Id of the highlighted row; -1 marks no selection until updateLine or a click sets it.
         */
        var selectId: Long = -1L

        /**
         * View type 1 marks the selected row and 0 every other row; onCreateViewHolder uses it as
         * an index into its two layouts.
         */
        override fun getItemViewType(position: Int): Int {
            return list[position].let {
                if (it.id == selectId) return@let 1
                return@let 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int, layoutInflater: LayoutInflater): ViewHolderPlus<Line> {
            val resId = arrayListOf(R.layout.item_line_new, R.layout.item_line_new_selected)[viewType]
            return ItemHolder(createView(resId, parent))
        }

        inner class ItemHolder(itemView: View) : ViewHolderPlus<Line>(itemView) {
            /**
             * Five text colors for ping results: indexes 0 to 3 follow rising ping thresholds and
             * index 4 is for a failed ping.
             */
            private val COLOR = intArrayOf(Color.parseColor("#29b6f6"), Color.parseColor("#43A047"), Color.parseColor("#FFAB40"), Color.parseColor("#ff5237"), Color.parseColor("#66000000"))

            init {
                // The speed button and speed text both restart a speed measurement; a row already
                // Running ignores taps, but a finished row can be measured again.
                itemView.findViewById<ImageView>(R.id.btnSpeed).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val line = itemObject
                        // The state is set to Request and change(line) is posted, so the row is
                        // bound again and onBinding starts the measurement.
                        if (line.speedState == Line.Companion.State.Running) return
                        line.speedState = Line.Companion.State.Request
                        Handler().post(object : Runnable {
                            override fun run() {
                                change(line)
                            }
                        })
                    }
                })
                itemView.findViewById<TextView>(R.id.textSpeed).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val line = itemObject
                        if (line.speedState == Line.Companion.State.Running) return
                        line.speedState = Line.Companion.State.Request
                        Handler().post(object : Runnable {
                            override fun run() {
                                change(line)
                            }
                        })
                    }
                })
                // The ping button and ping text follow the same guard and Request step for ping.
                itemView.findViewById<TextView>(R.id.btnPing).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val line = itemObject
                        if (line.pingState == Line.Companion.State.Running) return
                        line.pingState = Line.Companion.State.Request
                        Handler().post(object : Runnable {
                            override fun run() {
                                change(line)
                            }
                        })
                    }
                })
                itemView.findViewById<TextView>(R.id.textPing).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val line = itemObject
                        if (line.pingState == Line.Companion.State.Running) return
                        line.pingState = Line.Companion.State.Request
                        Handler().post(object : Runnable {
                            override fun run() {
                                change(line)
                            }
                        })
                    }
                })
                // Tapping a row makes its line current, posts "line_changed" with an empty payload
                // on the RxBus, and closes the screen.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        selectId = itemObject.id
                        ConnectManagerProxy.setLine(itemObject)
                        RxBus.get().post("line_changed", "")
                        finish()
                    }
                })
            }

            /**
             * Binding both draws the row and drives measurement, since a Request state seen here
             * starts the work.
             */
            override fun onBinding(position: Int, line: Line) {
                itemView.tag = line
                itemView.findViewById<TextView>(R.id.textName).text = line.name
                itemView.findViewById<TextView>(R.id.textLocation).text = line.locationName()
                ImageLoader.displayCircle(context, itemView.findViewById<ImageView>(R.id.imageFlag), line.locationFlag())
                // The selected row gets the light primary card color and other rows get the line
                // card color.
                itemView.findViewById<CardView>(R.id.contentPanel).setCardBackgroundColor(context.resources.getColor(if (selectId == line.id) R.color.colorPrimaryLight else R.color.colorCardLine))
                // Each loginless type shares the icon of its matching type; VLESS shares the V2Ray
                // icon, and any other type shows a transparent image.
                itemView.findViewById<ImageView>(R.id.imageType).setImageResource(when (line.type) {
                    Line.TYPE_SS -> R.drawable.draw_vector_line_ss
                    Line.TYPE_SSR -> R.drawable.draw_vector_line_ssr
                    Line.TYPE_V2RAY -> R.drawable.draw_vector_line_v2
                    Line.TYPE_VLESS -> R.drawable.draw_vector_line_v2
                    Line.TYPE_TROJAN -> R.drawable.draw_vector_line_tj
                    Line.TYPE_LOGINLESS_SS -> R.drawable.draw_vector_line_ss
                    Line.TYPE_LOGINLESS_SSR -> R.drawable.draw_vector_line_ssr
                    Line.TYPE_LOGINLESS_V2RAY -> R.drawable.draw_vector_line_v2
                    Line.TYPE_LOGINLESS_VLESS -> R.drawable.draw_vector_line_v2
                    Line.TYPE_LOGINLESS_TROJAN -> R.drawable.draw_vector_line_tj
                    else -> R.drawable.transparent
                })
                // None shows only the button, Running only the progress bar, and Finish only the
                // result text; Request leaves the views as they are and calls startSpeed.
                when (line.speedState) {
                    Line.Companion.State.None -> {
                        itemView.findViewById<TextView>(R.id.textSpeed).visibility = View.INVISIBLE
                        itemView.findViewById<ProgressBar>(R.id.progressSpeed).visibility = View.INVISIBLE
                        itemView.findViewById<ImageView>(R.id.btnSpeed).visibility = View.VISIBLE
                    }
                    Line.Companion.State.Request -> {
                        startSpeed(line)
                    }
                    Line.Companion.State.Running -> {
                        itemView.findViewById<TextView>(R.id.textSpeed).visibility = View.INVISIBLE
                        itemView.findViewById<ProgressBar>(R.id.progressSpeed).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.btnSpeed).visibility = View.INVISIBLE
                    }
                    Line.Companion.State.Finish -> {
                        itemView.findViewById<TextView>(R.id.textSpeed).run {
                            visibility = View.VISIBLE
                            // line.speed is -1 when the measurement failed.
                            text = UiStyleFormat.formatDelay(line.speed)
                        }
                        itemView.findViewById<ProgressBar>(R.id.progressSpeed).visibility = View.INVISIBLE
                        itemView.findViewById<ImageView>(R.id.btnSpeed).visibility = View.INVISIBLE
                    }
                }
                when (line.pingState) {
                    Line.Companion.State.None -> {
                        itemView.findViewById<TextView>(R.id.textPing).visibility = View.INVISIBLE
                        itemView.findViewById<ProgressBar>(R.id.progressPing).visibility = View.INVISIBLE
                        itemView.findViewById<TextView>(R.id.btnPing).visibility = View.VISIBLE
                    }
                    Line.Companion.State.Request -> {
                        startPing(line)
                    }
                    Line.Companion.State.Running -> {
                        itemView.findViewById<TextView>(R.id.textPing).visibility = View.INVISIBLE
                        itemView.findViewById<ProgressBar>(R.id.progressPing).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.btnPing).visibility = View.INVISIBLE
                    }
                    Line.Companion.State.Finish -> {
                        itemView.findViewById<TextView>(R.id.textPing).run {
                            visibility = View.VISIBLE
                            text = UiStyleFormat.formatDelay(line.ping)
                            // Ping -1 uses index 4; up to 100 uses 0, up to 200 uses 1, up to 500
                            // uses 2, and above that 3. For example, 150 gives 1 and 600 gives 3.
                            setTextColor(COLOR[if (line.ping == -1L) 4 else if (line.ping <= 100) 0 else if (line.ping <= 200) 1 else if (line.ping <= 500) 2 else 3])
                        }
                        itemView.findViewById<ProgressBar>(R.id.progressPing).visibility = View.INVISIBLE
                        itemView.findViewById<TextView>(R.id.btnPing).visibility = View.INVISIBLE
                    }
                }
            }

            /**
             * Moving to Running before binding again keeps onBinding from starting a second
             * measurement for the same row.
             */
            private fun startSpeed(line: Line) {
                line.speedState = Line.Companion.State.Running
                Handler().post(object : Runnable {
                    override fun run() {
                        change(line)
                    }
                })
                // A null Observable from measureDelay leaves the row in Running with no result.
                ConnectManagerProxy.measureDelay(line)?.subscribe({
                    line.speed = it
                    line.speedState = Line.Companion.State.Finish
                    Handler().post(object : Runnable {
                        override fun run() {
                            change(line)
                        }
                    })
                }, {
                    // An error records -1 and still sets Finish, so the row leaves its progress
                    // state.
                    line.speed = -1
                    line.speedState = Line.Companion.State.Finish
                    Handler().post(object : Runnable {
                        override fun run() {
                            change(line)
                        }
                    })
                })
            }

            /**
             * Follows the same Running, then Finish, steps as startSpeed, using testPing as the
             * source.
             */
            private fun startPing(line: Line) {
                line.pingState = Line.Companion.State.Running
                Handler().post(object : Runnable {
                    override fun run() {
                        change(line)
                    }
                })
                testPing(line)?.subscribe({
                    // testPing emits an Int, which is widened to the Long that line.ping holds.
                    line.ping = it.toLong()
                    line.pingState = Line.Companion.State.Finish
                    Handler().post(object : Runnable {
                        override fun run() {
                            change(line)
                        }
                    })
                }, {
                    // This branch runs only on errors that pass the -1 fallback in testPing; it
                    // records the same -1.
                    line.ping = -1
                    line.pingState = Line.Companion.State.Finish
                    Handler().post(object : Runnable {
                        override fun run() {
                            change(line)
                        }
                    })
                })
            }
        }
    }

    companion object {
        /**
         * Three colors declared as shared constants of the activity.
         */
        val COLOR_SS = Color.parseColor("#197DBF")
        val COLOR_SSR = Color.parseColor("#BF197D")
        val COLOR_V2RAY = Color.parseColor("#409ed7")
    }
}

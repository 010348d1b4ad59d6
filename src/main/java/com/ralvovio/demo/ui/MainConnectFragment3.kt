/*
 * Drives a connect screen: it inflates the layout, wires its buttons to the drawer, settings,
 * notifications, line list, store and a support chat, and shows the chosen line and the connection
 * status. Connection changes arrive through overridden base-class callbacks, and RxBus events are
 * handled on the main thread and passed to the base handlers. A shimmer on textStart marks
 * verifying and connecting, and its Shimmer object lives in that view's tag. A one-second interval
 * in timerSubscribe refreshes the connected-time label while connected; onResume or onConnected
 * starts it, and onStop or onDisconnected stops it.
 */
package com.ralvovio.demo.ui

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Lifecycle

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.State
import com.ralvovio.demo.extension.locationFlag
import com.ralvovio.demo.utils.CrispManager
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.demo.utils.adv.extension.destroy
import com.ralvovio.demo.utils.adv.extension.pause
import com.ralvovio.demo.utils.adv.extension.prepare
import com.ralvovio.demo.utils.adv.extension.prepareConnected
import com.ralvovio.demo.utils.adv.extension.resume
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.ui.BuildConfig
import com.ralvovio.ui.R
import com.romainpiel.shimmer.Shimmer
import com.romainpiel.shimmer.ShimmerTextView

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.support.v4.startActivity

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MainConnectFragment3 : MainBaseConnectFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_connect3, container, false)
    }

    /**
     * Every view lookup here relies on requireView(), which is valid from this point on. prepare()
     * runs last, after all listeners are set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btnMenu).setOnClickListener {
            RxBus.get().post("toggle_drawer", RxTag.MainDrawer.Open)
        }
        requireView().findViewById<View>(R.id.btnConnect).setOnClickListener {
            onClickConnect()
        }
        requireView().findViewById<ImageView>(R.id.btnSetting).setOnClickListener {
            startActivity<SettingActivity>()
        }
        requireView().findViewById<ImageView>(R.id.btnNotification).setOnClickListener {
            startActivity<NotificationActivity>()
        }

        requireView().findViewById<ShimmerTextView>(R.id.textStart).setReflectionColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<FloatingActionButton>(R.id.floating).setOnClickListener {
            CrispManager.start(context)
        }
        // Visibility is read from remote config once per view creation, so a later config change
        // shows only when the view is rebuilt.
        requireView().findViewById<FloatingActionButton>(R.id.floating).visibility = if (RemoteConfigManager.crispEnable()) View.VISIBLE else View.GONE

        // LEFT shows the menu and VIP buttons and hides settings, and BOTTOM does the reverse. Any
        // other UI_STYLE value leaves the layout's own visibility.
        if (BuildConfig.UI_STYLE == BuildConfig.UI_STYLE_LEFT) {
            requireView().findViewById<ImageView>(R.id.btnMenu).visibility = View.VISIBLE
            requireView().findViewById<LinearLayoutCompat>(R.id.btnVIP).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btnSetting).visibility = View.GONE
        } else if (BuildConfig.UI_STYLE == BuildConfig.UI_STYLE_BOTTOM) {
            requireView().findViewById<ImageView>(R.id.btnMenu).visibility = View.GONE
            requireView().findViewById<LinearLayoutCompat>(R.id.btnVIP).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.btnSetting).visibility = View.VISIBLE
        }


        requireView().findViewById<LinearLayoutCompat>(R.id.layoutConnectLine).setOnClickListener {
            startActivity<LineListActivity>()
        }

        requireView().findViewById<LinearLayout>(R.id.layoutConnectLineOther).setOnClickListener {
            startActivity<LineListActivity>()
        }

        // StoreActivity is launched from the Action1 handed to doOnUserLogin, not directly from
        // the click.
        requireView().findViewById<LinearLayoutCompat>(R.id.btnVIP).setOnClickListener {
            doOnUserLogin(Action1 {
                startActivity<StoreActivity>()
            })
        }
        requireView().findViewById<TextView>(R.id.textLine).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            // Captured once, when the watcher is built, so it holds the hint from the layout and
            // can be restored later.
            val hint: CharSequence? = requireView().findViewById<TextView>(R.id.textLine).hint

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // A non-empty line name hides the hint, and empty text brings back the saved one.
                // For example, "Tokyo" clears the hint, and the "" set by updateLineUi restores
                // it.
                requireView().findViewById<TextView>(R.id.textLine).hint = if(FieldUtils.isEmpty(s)) hint else null
                requireView().findViewById<TextView>(R.id.textLine).invalidate()
            }
        })
        prepare()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and unregistered in onDestroy. The handlers below are delivered
        // on the main thread and may arrive while the fragment is stopped or its view is gone.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
        destroy()
    }

    override fun onResume() {
        super.onResume()
        // The timer is started here but stopped in onStop, not onPause, so it keeps ticking while
        // the fragment is paused but still started.
        startTimer()
        resume()
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    /**
     * With no line, the name is blanked, the flag hidden and textPremium shown. Otherwise the name
     * and a circular flag replace textPremium. getLine() is read twice, and ?.let skips the update
     * if the second read is null.
     */
    override fun updateLineUi() {
        super.updateLineUi()
        if (ConnectManagerProxy.getLine() == null) {
            requireView().findViewById<TextView>(R.id.textLine).text = ""
            requireView().findViewById<ImageView>(R.id.imageFlag).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textPremium).visibility = View.VISIBLE
        } else {
            ConnectManagerProxy.getLine()?.let {
                requireView().findViewById<TextView>(R.id.textLine).text = it.name
                requireView().findViewById<ImageView>(R.id.imageFlag).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textPremium).visibility = View.GONE
                ImageLoader.displayCircle(context, requireView().findViewById<ImageView>(R.id.imageFlag), it.locationFlag())
            }
        }
    }

    /**
     * Both verifying and connecting call startAnimation. Its tag check keeps a single Shimmer
     * running across both states.
     */
    override fun onVerifying() {
        super.onVerifying()
        startAnimation()
    }

    override fun onConnecting() {
        super.onConnecting()
        startAnimation()
        // prepareConnected() runs after the animation starts, on each connecting callback.
        prepareConnected()
    }

    override fun onConnected() {
        super.onConnected()
        stopAnimation()
        // A stopped page starts its timer in onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startTimer()
    }

    override fun onDisconnected() {
        super.onDisconnected()
        stopTimer()
    }

    /**
     * The tag doubles as the "already running" flag. Duration is 1000 ms, repeated without end
     * until stopAnimation cancels it.
     */
    private fun startAnimation() {
        if (requireView().findViewById<ShimmerTextView>(R.id.textStart).tag == null) {
            val shimmer = Shimmer()
                .setDuration(1000)
                .setRepeatCount(ValueAnimator.INFINITE)
            requireView().findViewById<ShimmerTextView>(R.id.textStart).tag = shimmer
            shimmer.start(requireView().findViewById<ShimmerTextView>(R.id.textStart))
        }
    }

    private fun stopAnimation() {
        (requireView().findViewById<ShimmerTextView>(R.id.textStart).tag as Shimmer?)?.let {
            it.cancel()
            requireView().findViewById<ShimmerTextView>(R.id.textStart).tag = null
        }
    }

    private var timerSubscribe: Subscription? = null
    /**
     * Any earlier subscription is dropped first, so at most one interval runs. Nothing starts
     * unless ConnectManagerProxy reports connected, and the first tick comes one second after
     * subscribing.
     */
    private fun startTimer() {
        timerSubscribe?.unsubscribe()
        if (ConnectManagerProxy.isConnected()) {
            timerSubscribe = Observable.interval(1, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()) // ui线程中进行控件更新
                .subscribe(object : Action1<Long> {
                    override fun call(ignore: Long) {
                        // Ticks that land while the fragment is detached are skipped.
                        // connectedTime() is divided by 1000 before formatting, so 3,725,000
                        // passes 3725.
                        if (activity != null) {
                            requireView().findViewById<TextView>(R.id.textConnectTime)?.text = UiStyleFormat.formatTime(ConnectManagerProxy.connectedTime() / 1000)
                        }
                    }
                })
        }
    }

    private fun stopTimer() {
        // The field keeps the stopped subscription; unsubscribing it again in startTimer or here
        // is a no-op.
        timerSubscribe?.unsubscribe()
    }

    override fun updateUi(status: Status, msg: String) {
        super.updateUi(status, msg)
        // Each call stops the shimmer, then swaps two view sets. Connected shows imageStart and
        // layoutConnectLineOther; otherwise textStart and layoutConnectLine are shown.
        val updateViews: (Boolean) -> Unit = { connected ->
            stopAnimation()
            requireView().findViewById<ImageView>(R.id.imageStart).visibility = if (connected) View.VISIBLE else View.GONE
            requireView().findViewById<ShimmerTextView>(R.id.textStart).visibility = if (connected) View.GONE else View.VISIBLE
            requireView().findViewById<LinearLayoutCompat>(R.id.layoutConnectLine).visibility = if (connected) View.GONE else View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutConnectLineOther).visibility = if (connected) View.VISIBLE else View.GONE
        }

        // Cleared for every status, including those that fall to the else branch, so only
        // Connected ends with text in the label.
        requireView().findViewById<TextView>(R.id.textConnectTime).text = ""
        when (status) {
            Status.None, Status.Disconnecting -> {
                updateViews(false)
            }
            Status.Connected -> {
                updateViews(true)
                // Placeholder until the first timer tick overwrites it about one second later.
                requireView().findViewById<TextView>(R.id.textConnectTime).text = "00:00:00"
            }
            Status.VerifyError -> {
                // An empty message shows no snackbar. Otherwise it stays up for 10000 ms, and its
                // confirm action has an empty body, so clicking it only dismisses the bar.
                msg.let {
                    if (it.isNotEmpty()) {
                        view?.let { parent ->
                            Snackbar.make(parent, it, 10000).setAction(R.string.text_confirm) {

                            }.show()
                        }
                    }
                }

                updateViews(false)
            }
            else -> {
                // do nothings.
            }
        }
    }

    // 接收消息
    @Subscribe(tags = [Tag("user_info_updated")], thread = EventThread.MAIN_THREAD)
    override fun onUserInfoUpdated(payload: String) {
        // Only forwards to the base handler and, unlike the other handlers, has no view check. The
        // @Subscribe annotation on this override is what ties it to the tag.
        super.onUserInfoUpdated(payload)
    }

    // 接收消息
    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    override fun onSignStatusChanged(status: RxTag.SignInStatus) {
        // The line text is cleared before the base handler runs, so any text it sets afterwards is
        // kept. Events that come once the view is gone are dropped.
        if (view == null) return
        requireView().findViewById<TextView>(R.id.textLine).text = ""
        super.onSignStatusChanged(status)
    }

    // 接收消息
    @Subscribe(tags = [Tag("line_changed")], thread = EventThread.MAIN_THREAD)
    override fun onLineChanged(payload: String) {
        // Line changes that arrive after the view is destroyed are ignored, not forwarded.
        if (view == null) return
        super.onLineChanged(payload)
    }

    // 接收消息
    @Subscribe(tags = [Tag("vpn_state_changed")], thread = EventThread.MAIN_THREAD)
    override fun onVpnConnectStateChanged(state: State) {
        // Same guard for VPN state events, which can arrive while the fragment exists without a
        // view.
        if (view == null) return
        super.onVpnConnectStateChanged(state)
    }

    companion object {
        /**
         * Takes no arguments, so the instance carries no bundle.
         */
        fun newInstance() =
            MainConnectFragment3()
    }
}

/*
 * Drives the connect screen, which has a connect button, a label for the chosen line, status text
 * and a pulsing view shown while a connection is being set up. Lifecycle callbacks forward to the
 * imported extension functions prepare, resume, pause, prepareConnected and destroy. Events from
 * RxBus arrive on the main thread and are handed to the base class. The base class's state hooks
 * and updateUi are overridden here to add the button image, the status text and the animation.
 */
package com.ralvovio.demo.ui

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.State
import com.ralvovio.demo.utils.CrispManager
import com.ralvovio.demo.utils.adv.extension.destroy
import com.ralvovio.demo.utils.adv.extension.pause
import com.ralvovio.demo.utils.adv.extension.prepare
import com.ralvovio.demo.utils.adv.extension.prepareConnected
import com.ralvovio.demo.utils.adv.extension.resume
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.fragment_main_connect2.*
import org.jetbrains.anko.startActivity

/**
 * Connect Fragment
 */
class MainConnectFragment2 : MainBaseConnectFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_main_connect2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "isRunning" extra records whether the connection is up at the moment of the click.
        // If the fragment has no activity, the click does nothing.
        btnSetting.setOnClickListener { activity?.startActivity<SettingActivity>("isRunning" to ConnectManagerProxy.isConnected()) }
        btnLine.setOnClickListener { activity?.startActivity<LineListActivity>() }
        btnConnect.setOnClickListener { onClickConnect() }
        floating.setOnClickListener {
            CrispManager.start(context)
        }
        // Remote config is read once per view creation, so a config change only shows up after the
        // view is rebuilt.
        floating.visibility = if (RemoteConfigManager.crispEnable()) View.VISIBLE else View.GONE
        prepare()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here and unregistering in onDestroy keeps the subscriptions active for the
        // whole fragment lifetime, including while the fragment is paused.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
        // The animator repeats without end, so it must be cancelled explicitly when the fragment
        // is destroyed.
        anim?.cancel()
        destroy()
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onVerifying() {
        super.onVerifying()
        startAnimator()
    }

    override fun onConnecting() {
        super.onConnecting()
        startAnimator()
        // Unlike the verifying stage, connecting also calls prepareConnected.
        prepareConnected()
    }

    override fun onConnected() {
        super.onConnected()
        stopAnimator()
    }

    /**
     * These overrides exist to attach the bus tags. Their behaviour comes from the base class,
     * except that the sign-in handler also clears the line label.
     */
    @Subscribe(tags = [Tag("user_info_updated")], thread = EventThread.MAIN_THREAD)
    override fun onUserInfoUpdated(payload: String) {
        super.onUserInfoUpdated(payload)
    }

    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    override fun onSignStatusChanged(status: RxTag.SignInStatus) {
        textLine.text = ""
        super.onSignStatusChanged(status)
    }

    @Subscribe(tags = [Tag("line_changed")], thread = EventThread.MAIN_THREAD)
    override fun onLineChanged(payload: String) {
        super.onLineChanged(payload)
    }

    @Subscribe(tags = [Tag("vpn_state_changed")], thread = EventThread.MAIN_THREAD)
    override fun onVpnConnectStateChanged(state: State) {
        super.onVpnConnectStateChanged(state)
    }

    /**
     * anim is non-null only while the pulse is running.
     */
    private var anim: ObjectAnimator? = null
    private fun startAnimator() {
        animConnect.visibility = View.VISIBLE
        // The null check means onVerifying followed by onConnecting reuses the running animator
        // instead of starting a second one.
        if (anim == null) {
            // Alpha goes 0 to 0.5 to 1 over 2000 ms and then reverses, so one full fade-in and
            // fade-out cycle takes 4000 ms.
            anim = ObjectAnimator.ofFloat(animConnect, "alpha", 0.0f, 0.5f, 1.0f).apply {
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                duration = 2000
                start()
            }
        }
    }

    private fun stopAnimator() {
        animConnect.visibility = View.GONE
        anim?.cancel()
        // Resetting to null lets the next startAnimator build a fresh animator.
        anim = null
    }

    override fun updateLineUi() {
        super.updateLineUi()
        ConnectManagerProxy.getLine()
        textLine.text = ConnectManagerProxy.getLineName()
    }

    override fun updateUi(status: Status, msg: String) {
        super.updateUi(status, msg)
        // Verifying and Connecting only change the text, because the animation is started from
        // onVerifying and onConnecting. None and VerifyError stop the animation here.
        when (status) {
            Status.None -> {
                stopAnimator()
                btnConnect.setImageResource(R.drawable.ic_logo_connect_disable)
                textStatus.text = getString(R.string.connection_not_connected)
            }
            Status.Verifying -> {
                textStatus.setText(R.string.connect_status_request_secret)
            }
            Status.VerifyError -> {
                stopAnimator()
                btnConnect.setImageResource(R.drawable.ic_logo_connect_disable)
                textStatus?.text = getString(R.string.connect_status_request_secret_failure, msg)
            }
            Status.Connecting -> {
                textStatus?.setText(R.string.connect_status_start)
            }
            Status.Connected -> {
                btnConnect.setImageResource(R.drawable.ic_logo_connect_enable)
                // The status text joins the connected label and the current line's name with a
                // hyphen.
                textStatus.text = getString(R.string.connect_status_connected) + "-" + ConnectManagerProxy.getLine()?.name
            }
            Status.Disconnecting -> {
                btnConnect.setImageResource(R.drawable.ic_logo_connect_disable)
                textStatus.text = getString(R.string.connection_not_connected)
            }
            else -> {}
        }
    }


    companion object {
        fun newInstance(): MainConnectFragment2 {
            return MainConnectFragment2()
        }
    }
}

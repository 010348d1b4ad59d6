/*
 * Base fragment for a connect screen. It keeps the line list loaded by LineListViewModel in step
 * with the line held by ConnectManagerProxy, and sends connect and disconnect requests through
 * that proxy. Connection states arrive through onVpnConnectStateChanged and become Status values
 * passed to updateUi. The private restart flag is shared by the config-change dialog,
 * onLineChanged and the Stopped state: the first two set it and Stopped uses it to reconnect.
 * onViewCreated must run first, because it creates both view models.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Line
import com.ralvovio.connect.State
import com.ralvovio.demo.extension.doOnConnected
import com.ralvovio.demo.extension.doOnDisplay
import com.ralvovio.demo.extension.doOnResume
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.LineListViewModel
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import com.ralvovio.ui.R

import rx.functions.Action0

/**
 * Subclasses draw the screen by overriding updateUi and updateLineUi, which do nothing here.
 */
open class MainBaseConnectFragment : ParentFragment() {

    private lateinit var linesViewModel: LineListViewModel
    private lateinit var userViewModel: UserSignInViewModel

    /**
     * True while a disconnect should be followed by a fresh connect; it is cleared when the
     * Stopped state is handled.
     */
    private var restart = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linesViewModel = ViewModelProviders.of(this).get(LineListViewModel::class.java)
        linesViewModel.observerData(this, Observer<Resource<List<Line>>?> { lineResource ->
            when (lineResource) {
                is Resource.Success -> {
                    val lines = lineResource.data
                    if (lines != null) {
                        // With no current line, id is -1. Otherwise the loop looks for a list
                        // entry equal to the current line, takes its id and hands that list
                        // instance back to the proxy. If several entries match, the last one wins.
                        // Example: the current line equals lines[2] with id 7, so id becomes 7 and
                        // setLine(lines[2]) runs.
                        val id = if (ConnectManagerProxy.getLine() == null) -1L
                        else {
                            val line = ConnectManagerProxy.getLine()
                            var id = -1L
                            lines.forEach { l ->
                                if (l == line) {
                                    id = l.id
                                    ConnectManagerProxy.setLine(l)
                                }
                            }
                            id
                        }
                        // Falls back to the first line when nothing matched, when there was no
                        // current line, or when the matched line's id is negative. An empty list
                        // leaves the proxy's line unchanged.
                        if (id < 0 && lines.isNotEmpty()) {
                            ConnectManagerProxy.setLine(lines[0]) // 默认线路
                        }
                        updateLineUi()
                    }
                }
                is Resource.Failure -> {

                }
                else -> {

                }
            }
        })

        userViewModel = ViewModelProviders.of(this).get(UserSignInViewModel::class.java)
        userViewModel.observerData(this, Observer<Resource<Response>?> { })
        // Auto sign-in runs only from the callback given to reelectHost, not directly here.
        RemoteConfigManager.reelectHost(true, Action0 {
            userViewModel.autoSign(true)
        })
        // Outside loginless mode, the line list is requested later by onUserInfoUpdated.
        if (RemoteConfigManager.loginless()) linesViewModel.list()
        updateLineUi()
        // The fragment can be created while a session is already up, so the first drawn state
        // comes from the proxy.
        updateUi(if (ConnectManagerProxy.isConnected()) Status.Connected else Status.None)
    }

    override fun onResume() {
        super.onResume()
        // Only the Connected state is pushed again on resume; any other shown state is left as it
        // is.
        if (ConnectManagerProxy.isConnected()) updateUi(Status.Connected)
        updateLineUi()
        resumeConnectDirty()
        doOnResume()
    }

    override fun onDisplay() {
        super.onDisplay()
        doOnDisplay()
    }

    protected open fun updateUi(status: Status, msg: String = "") {}

    private fun resumeConnectDirty() {
        // Asks only while a session is active. Choosing OK sets restart before disconnecting, so
        // the Stopped state reconnects with the new config. Cancel just closes the dialog.
        if (ConnectManagerProxy.getConfigDirty() && ConnectManagerProxy.isConnected()) {
            context?.let {
                val dialog = AlertDialog.Builder(it)
                        .setTitle(R.string.connect_config_changed_dialog)
                        .setPositiveButton(R.string.connect_config_changed_dialog_ok) { dialog, _ ->
                            restart = true
                            disconnect()
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.connect_config_changed_dialog_cancel, null)
                        .create()
                dialog.show()
            }
        }
    }

    protected fun onClickConnect() {
        if (ConnectManagerProxy.isConnected()) disconnect() else connect()
    }

    protected fun connect() {
        // Readiness is checked first. A logged-in user with vip level above zero whose VIP is
        // unavailable gets the expiry message; users with vip level 0 skip that check.
        if (!ConnectManagerProxy.isConnectReady()) {
            val msg = getString(R.string.connect_error_unready)
            onVerifyingError(msg)
            return
        }
        if (UserControl.getInstance().isLogin() && UserControl.getInstance().getVip() > 0 && !UserControl.getInstance().vipAvailable()) {
            val msg = getString(R.string.connect_error_vip_expire)
            onVerifyingError(msg)
            return
        }
        activity?.let {
            // Does nothing when the fragment has no activity. Each emitted value shows Connecting,
            // and every error ends in onConnectFailure with the default retry message.
            ConnectManagerProxy.connect(it)
                    .subscribe({ _ -> onConnecting() }) { err ->
                        when (err) {
                            is IllegalAccessException -> {
                                onConnectFailure()
                            }
                            else -> {
                                onConnectFailure()
                            }
                        }
                    }
        }
    }

    private fun disconnect() {
        ConnectManagerProxy.disconnect()
    }

    protected open fun onVerifying() {
        updateUi(Status.Verifying)
    }

    protected open fun onVerifyingError(msg: String = getString(R.string.error_retry)) {
        updateUi(Status.VerifyError, msg)
    }

    protected open fun onConnecting() {
        updateUi(Status.Connecting)
    }

    protected open fun onConnected() {
        updateUi(Status.Connected)
        ConfigManager.getInstance().appendConnectedTimes()
        doOnConnected()
    }

    /**
     * A failure is shown with the same VerifyError status as a failed check.
     */
    protected open fun onConnectFailure(msg: String = getString(R.string.error_retry)) {
        onVerifyingError(msg)
    }

    protected open fun onDisconnecting() {
    }

    protected open fun onDisconnected() {
        updateUi(Status.None)
    }

    protected open fun updateLineUi() {}

    /**
     * Translates proxy states into the on* hooks. Only Stopped also handles a pending restart.
     */
    open fun onVpnConnectStateChanged(state: State) {
        val action = {}
        when (state) {
            State.Idle -> onDisconnected()
            State.Connecting -> onConnecting()
            State.Connected -> onConnected().apply { action.invoke() }
            State.Stopping -> onDisconnecting()
            State.Stopped ->  {
                onDisconnected()
                action.invoke()
                // reconnect after a config-change restart or a line change
                if (restart) {
                    restart = false
                    // The 500 ms reconnect is posted on the animConnect view. requireView() throws
                    // if the fragment has no view when Stopped arrives.
                    requireView().findViewById<ImageView>(R.id.animConnect)?.postDelayed({ connect() }, 500)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Unlike the dialog path, restart is set after disconnect() here. The reconnect still waits
     * for the Stopped state.
     */
    open fun onLineChanged(payload: String) {
            // Read before disconnect() changes the state; reconnect only if a session was active,
            // once the old session reports Stopped.
            val wasConnected = ConnectManagerProxy.isConnected()
            disconnect()
            updateLineUi()
            if (wasConnected) restart = true
    }

    open fun onSignStatusChanged(status: RxTag.SignInStatus) {
        updateLineUi()
    }

    open fun onUserInfoUpdated(payload: String) {
        // Relies on linesViewModel, a lateinit set in onViewCreated; calling this earlier throws.
        linesViewModel.list()
    }

    /**
     * Values passed to updateUi; VerifyError also carries a message.
     */
    enum class Status {
        None, Verifying, VerifyError, Connecting, Connected, Disconnecting, Testing
    }
}

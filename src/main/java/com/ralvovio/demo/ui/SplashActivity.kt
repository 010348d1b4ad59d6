/*
 * Runs the splash screen: it fades in the name, waits for the permission check to succeed, and
 * then navigates to either the main page or sign-in. When a connection is already up, navigation
 * waits for a two-step countdown. Otherwise it refreshes the remote host and config, and navigates
 * once, either before or after that refresh. go() makes the final choice from the loginless config
 * flag or the user's login state, and both targets finish the splash.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.widget.TextView
import com.ralvovio.common.utils.TimeDowner
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.demo.PageRouter
import com.ralvovio.demo.utils.PermissionHelper
import com.ralvovio.demo.utils.adv.extension.display
import com.ralvovio.demo.utils.adv.extension.isDisplaying
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R

class SplashActivity : ParentActivity() {

    private var startTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        startTime = System.currentTimeMillis()
        display()
        val textName = findViewById<TextView>(R.id.textName)!!
        textName.animate().alpha(1f).setDuration(1000).start()
        // Navigation starts only when the permission check succeeds. On error the stack trace is
        // printed and the splash stays on screen.
        PermissionHelper.checkPermission(this).subscribe({
            startGotoMain()
        }, {
            it.printStackTrace()
        })

    }

    private fun startGotoMain() {
        if (ConnectManagerProxy.isConnected()) {
            // Only completion matters here; go() runs once the countdown of 2 finishes, and
            // emitted values are ignored.
            TimeDowner.countdown(2).doOnCompleted {
                go()
            }.subscribe({
            }, {
                it.printStackTrace()
            })
        } else {
            // Read before the refresh so go() runs once: immediately if config exists, otherwise
            // after the chain ends.
            val initialized = RemoteConfigManager.initialized()
            if (initialized) {
                go()
            }
            // Refresh the remote host and config; only navigate here if it was not done above
            RemoteConfigManager.chooseRemoteHost().flatMap {
                RemoteConfigManager.requestConfig()
            }.flatMap {
                RemoteConfigManager.chooseHost()
            }.subscribe({
                if (!initialized) go()
            }, {
                // A failed refresh still navigates when no config existed, so the user is never
                // left on the splash.
                it.printStackTrace()
                if (!initialized) go()
            })

        }
    }


    fun go() {
        // Does nothing while isDisplaying() reports true.
        if (isDisplaying()) return
        // When the remote config says loginless, the login check is skipped and main opens
        // directly.
        if (RemoteConfigManager.loginless()) {
            gotoMain()
        } else {
            val userControl =
                UserControl.getInstance()
            if (userControl.isLogin()) gotoMain() else gotoLogin()
        }

    }

    override fun shouldEnableImmerse(): Boolean {
        return true
    }


    override fun shouldEnableStatusBarLightStyle(): Boolean {
        return true
    }

    private fun gotoMain() {
        PageRouter.startMain(this, false)
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    private fun gotoLogin() {
        PageRouter.startSignIn(context)
        finish()
    }


    companion object {
        const val splashDuration = 2000
    }
}

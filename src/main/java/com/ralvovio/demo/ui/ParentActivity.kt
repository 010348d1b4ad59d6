/*
 * Base activity for the demo screens. It delays subclass setup to a posted onCreated, sets the
 * window background and applies opt-in status-bar styling. Toasts and the loading dialog go
 * through a UiHelper, and login queries go through a LoginChecker, both created on first use. It
 * implements IView by showing the loading dialog on request, hiding it on complete, and on failure
 * hiding it and showing any message. Subclasses turn on immersive or light status-bar styling by
 * overriding the should* hooks, which return false by default.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import com.gyf.immersionbar.ImmersionBar
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.utils.Logs
import com.ralvovio.common.widget.BaseActivity
import com.ralvovio.demo.utils.LoginChecker
import com.ralvovio.demo.widget.UiHelper
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.view.IView
import com.ralvovio.ui.R

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import rx.functions.Action1

open class ParentActivity : BaseActivity(), IView {
    private var mUiHelper: UiHelper? = null
    private var mLoginChecker: LoginChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.run {
            setBackgroundResource(R.color.colorWindowBackground)
            // Posting moves onCreated to after onCreate returns and the decor view processes its
            // queue, so subclasses set their content view in onCreate first.
            post(object : Runnable {
                override fun run() {
                    // isDestroyed exists only from API 17, so older devices check only isFinishing
                    // before running onCreated.
                    if (DeviceHelper.getAndroidVersionCode() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!isDestroyed && !isFinishing) {
                            onCreated(savedInstanceState)
                        }
                    } else {
                        if (!isFinishing) {
                            onCreated(savedInstanceState)
                        }
                    }
                }
            })
        }

        // These run inside onCreate, before the posted onCreated, so styling is applied before
        // subclass setup.
        enableImmerse()
        enableStatusBarLightStyle()
    }

    override fun attachBaseContext(base: Context?) {
        // Wraps the context with ViewPump; a null base throws here because of the !! operator.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base!!))
    }


    /**
     * Subclass setup hook; it is not called when the activity is already finishing, or on API 17
     * and above already destroyed.
     */
    open fun onCreated(savedInstanceState: Bundle?) {

    }
    fun startActivityWithNoAnim(intent: Intent) {
        super.startActivity(intent)
        // Passes the same animation for enter and exit.
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_no_slide)
    }

    protected fun showToast(string: String) {
        uiHelper.showToast(string)
    }

    protected fun showToast(strRes: Int) {
        uiHelper.showToast(strRes)
    }

    fun showLoading() {
        uiHelper.showLoadingDialog()
    }

    fun hideLoading() {
        uiHelper.dismissLoadingDialog()
    }

    fun showMessage(message: String) {
        showToast(message)
    }

    fun showMessage(resId: Int) {
        showToast(resId)
    }

    override fun onRequest() {
        showLoading()

    }

    override fun onComplete() {
        hideLoading()

    }

    override fun onFailure(msg: String?) {
        hideLoading()
        // A null message only hides the loading dialog.
        if (msg != null) {
            showMessage(msg)
        }
    }

    fun isSession(): Boolean = loginChecker.isSession()

    fun isUserLogin(): Boolean = loginChecker.isUserLogin()

    fun doOnUserLogin(action: Action1<User>) {
        loginChecker.doOnUserLogin(action)
    }

    fun doOnUserLogin(action: Action1<User>, onError: Action1<Throwable>) {
        loginChecker.doOnUserLogin(action, onError)
    }

    fun onLogin() {
        loginChecker.onLogin()
    }

    private val uiHelper: UiHelper
        get() {
            // The helper is built on first use and reused after that.
            if (mUiHelper == null) {
                mUiHelper = UiHelper(this)
            }
            return mUiHelper!!
        }

    protected val loginChecker: LoginChecker
        get() {
            // Built on first use from context, then reused for every login call.
            if (mLoginChecker == null) {
                mLoginChecker = LoginChecker(context)
            }
            return mLoginChecker!!
        }



    /**
     * StatusBar
     * */
    protected open fun setSupportImmerse() {
        // Assigning replaces every existing system UI flag instead of adding to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logs.d("启动沉浸式状态栏")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    protected open fun setSupportStatusBarLight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Also overwrites all existing flags, setting light status bar, fullscreen layout and
            // stable layout together.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    protected open fun isSupportImmerse(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    protected open fun enableImmerse() {
        // The check runs only when a subclass opts in, because shouldEnableImmerse defaults to
        // false, and only on Lollipop or later.
        if (shouldEnableImmerse() && isSupportImmerse()) {
            ImmersionBar.with(this)
                .init()
        }
    }

    protected open fun isSupportStatusBarLightStyle(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    protected open fun setStatusBarLightStyle(enable: Boolean) {
        if (enable) {
            if (isSupportStatusBarLightStyle()) {
                Logs.d("启用StatusBar Light主题")
                // Sets only the light-status-bar bit with OR, keeping the other flags.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            if (isSupportStatusBarLightStyle()) {
                Logs.d("关闭StatusBar Light主题")
                // Clears only the light-status-bar bit by ANDing with its inverse, keeping the
                // other flags.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    protected open fun enableToolbarImmerse() {

    }
    protected open fun shouldEnableImmerse(): Boolean = false

    protected open fun enableStatusBarLightStyle() {
        if (shouldEnableStatusBarLightStyle()) {
            if (isSupportStatusBarLightStyle()) {
                Logs.d("启用StatusBar Light主题")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                setStatusBarColor(statusBarLightColor)
            }
        }
    }

    protected open fun setStatusBarColor(color: Int) {
        // On devices below Lollipop no color is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    protected open fun shouldEnableStatusBarLightStyle(): Boolean = false


    protected open val statusBarLightColor: Int
        get() {
            // Zero marks the color as not yet loaded, so a resource color that is itself 0 is read
            // again on every call.
            if (COLOR_STATUS_BAR == 0) {
                COLOR_STATUS_BAR = resources.getColor(R.color.colorStatusBarLight)
            }
            return COLOR_STATUS_BAR
        }


    companion object {
        /**
         * Cache shared by every ParentActivity instance, filled by statusBarLightColor.
         */
        var COLOR_STATUS_BAR: Int = 0
    }


}

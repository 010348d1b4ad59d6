/*
 * Base activity for the main screens that ties three data view models (notice, remote version,
 * user info) to observers and asks each for data, unless the page is being rebuilt after a
 * day/night switch. A notice dialog is shown when ConfigManager allows that notice id, and a
 * successful version result may start an update check. ConnectManagerProxy is started in
 * onCreated, given VPN permission results, and stopped in onDestroy. The sign-in view model is
 * created in onCreate and used on resume and on sign requests. Sign-in status changes either
 * refresh user info or release line state and possibly go to sign-in. The back key needs a second
 * press to exit.
 */
package com.ralvovio.demo.ui

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.common.utils.Logs
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.demo.extension.doOnMainCreate
import com.ralvovio.demo.utils.UpdateManager
import com.ralvovio.demo.utils.adv.AdsHelper
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.remote.RemoteVersionViewModel
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.NoticeViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import com.ralvovio.ui.R
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.startActivity
import rx.Observable
import rx.Subscription

/**
 * Subclasses adjust behaviour through currentFragment, onGetUserInfo, backPressed and
 * refreshFragment, which do nothing here.
 */
open class MainBaseActivity : ParentActivity() {

    private lateinit var noticeViewModel: NoticeViewModel

    // 新版本检测
    private lateinit var versionViewModel: RemoteVersionViewModel
    internal lateinit var userInfoViewModel: UserInfoViewModel
    /**
     * Created in onCreate rather than onCreated; every use checks isInitialized so a call before
     * creation is skipped instead of throwing.
     */
    internal lateinit var autoSignViewModel: UserSignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoSignViewModel = ViewModelProviders.of(this).get(UserSignInViewModel::class.java)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        // daynight 模式切换后页面重建时，不再重复请求公告、版本和用户信息，也不弹出公告
        val changeDayNight = ConfigManager.getInstance().isDayNightModeChanged
        // 公告
        noticeViewModel = ViewModelProviders.of(this).get(NoticeViewModel::class.java)
        // Only a Success with non-null data can show a dialog, and only when the id is allowed and
        // this is not a day/night rebuild; displayNotice records the id before the dialog is
        // built.
        noticeViewModel.observerData(this, Observer {
            if (it is Resource.Success) {
                it.data?.takeIf { notice -> ConfigManager.getInstance().shouldDisplayNotice(notice.id) && !changeDayNight }?.let { notice ->
                    ConfigManager.getInstance().displayNotice(notice.id)
                    val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_notification, null)
                    contentView.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
                        // Reads the field when clicked, so it closes whichever dialog is stored at
                        // that moment, which is the one created below.
                        notificationDialog?.dismiss()
                    }
                    val textTitle = contentView.findViewById<TextView>(R.id.textTitle)
                    // An empty title falls back to the default notification title string.
                    textTitle.text = if (notice.title.isEmpty()) getString(R.string.notification_title_default) else notice.title

                    val textContent = contentView.findViewById<TextView>(R.id.textContent)
                    textContent.text = UiStyleFormat.fromHtml(notice.content)
                    // Without LinkMovementMethod, links in the HTML content would be shown but
                    // would not respond to taps.
                    textContent.movementMethod = LinkMovementMethod.getInstance()

                    val textTime = contentView.findViewById<TextView>(R.id.textTime)
                    textTime.text = notice.time

                    // Any dialog still open from an earlier notice is closed first, so the field
                    // never drops a reference to a visible dialog.
                    notificationDialog?.dismiss()
                    notificationDialog = MessageDialog.Builder(context, R.style.APP_Dialog_Message).setView(contentView).create()
                    notificationDialog?.setCanceledOnTouchOutside(false)
                    notificationDialog?.show()
                }
            }
        })

        // 版本
        versionViewModel = ViewModelProviders.of(this).get(RemoteVersionViewModel::class.java)
        // Only Success leads to an update check; Failure is just logged and any other state is
        // ignored.
        versionViewModel.observerData(this, Observer {
            when (it) {
                is Resource.Success -> notifyNewVersion()
                is Resource.Failure -> Logs._d(it.throwable.message)
                else -> {}
            }
        })

        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        userInfoViewModel.observerData(this, Observer {
            if (it is Resource.Success) {
                onGetUserInfo()
            }
        })

        // The results of these three requests come back through the observers registered above; on
        // a day/night rebuild none of them is sent.
        if (!changeDayNight) {
            noticeViewModel.get()
            versionViewModel.get()
            userInfoViewModel.info()
        }

        // 获取选线
        ConnectManagerProxy.onCreate(this, Handler())

        // 广告初始化
        AdsHelper.test(this)
        this.doOnMainCreate()
    }

    override fun onResume() {
        super.onResume()
        // 回到页面时检查签到信息
        if (this::autoSignViewModel.isInitialized) {
            // Runs on every resume with no argument, while onSignRequest passes true.
            autoSignViewModel.autoSign()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the notice dialog so it does not outlive the activity's window.
        notificationDialog?.dismiss()
        ConnectManagerProxy.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ConnectManagerProxy.handleVpnPermissionResult(this, requestCode, resultCode)
    }

    private fun notifyNewVersion() {
        // Both conditions must hold: notification allowed and a newest version known.
        if (ConfigManager.getInstance().shouldShowVersionNotification() && ConfigManager.getInstance().newestVersion != null) {
            UpdateManager.checkUpdate(context)
        }
    }

    protected open fun onGetUserInfo() {
    }

    /**
     * No-op until userInfoViewModel exists; post defaults to true and is passed on to info.
     */
    protected open fun requestUserInfo(post: Boolean = true) {
        if (this::userInfoViewModel.isInitialized) {
            userInfoViewModel.info(post)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The non-null assertion throws if a back key arrives with a null event.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                return backPressed()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private var canExit = false
    private var exitSubscription: Subscription? = null

    /**
     * A fragment that handles back takes priority. Otherwise the first press shows a toast and
     * sets canExit, and a 2-second timer clears it on completion. A second press inside that
     * window finishes after 500 ms. Example: press at 0 s, press again at 1.5 s, and the activity
     * closes at 2.0 s; a second press at 3 s only shows the toast again. The method always returns
     * true, so the key is consumed.
     */
    open fun backPressed(): Boolean {
        val fragment = currentFragment()
        if (fragment?.onBackPressed() == true) {
            return true
        }
        if (!canExit) {
            canExit = true
            exitSubscription?.unsubscribe()
            showMessage(R.string.toast_exit_msg)
            exitSubscription = Observable.timer(2, TimeUnit.SECONDS).subscribe({}, { it.printStackTrace() }, { canExit = false })
        } else {
            Handler().postDelayed({ finish() }, 500)
        }
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Returning null makes backPressed skip the fragment step.
     */
    protected open fun currentFragment(): ParentFragment? {
        return null
    }

    open fun onSignRequest(payload: String) {
        if (this::autoSignViewModel.isInitialized) {
            autoSignViewModel.autoSign(true)
        }
    }

    /**
     * User only reloads user info. Any other status clears, releases and forgets the connection
     * line; None also opens SignInActivity and closes this one, unless remote config allows
     * loginless use.
     */
    open fun onSignStatusChanged(status: RxTag.SignInStatus) {
        when {
            status == RxTag.SignInStatus.User -> requestUserInfo()
            else -> {
                ConnectManagerProxy.clearLine()
                // 退出登录的时候立即释放线路
                ConnectManagerProxy.destroy()
                // 退出登录后移除缓存的线路信息
                ConnectManagerProxy.setLine(null)

                if (status == RxTag.SignInStatus.None) {
                    // 我们设计的非登陆模式，此状态也算登陆状态
                    if (!RemoteConfigManager.loginless()) {
                        startActivity<SignInActivity>()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Shared by the notice observer, the close button and onDestroy.
     */
    internal var notificationDialog: Dialog? = null

    override fun shouldEnableImmerse(): Boolean {
        return true
    }

    override fun shouldEnableStatusBarLightStyle(): Boolean {
        return true
    }

    open fun refreshFragment() {
    }
}

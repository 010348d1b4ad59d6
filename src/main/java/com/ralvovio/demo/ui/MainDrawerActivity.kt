/*
 * Drives the main screen's left navigation drawer: header views open other screens, toggle
 * day/night mode or start a check-in, and the email, Telegram and exit menu items go through a
 * listener helper that closes the drawer first. updateNavigate repaints the header and menu from
 * UserControl and RemoteConfigManager. It runs on resume, when user info arrives and when a
 * sign-in status event comes in. The activity registers with RxBus in onCreate and unregisters in
 * onDestroy, so the @Subscribe handlers, including the drawer toggle, fire only between those
 * calls. A successful check-in from the view model shows the server message and asks for fresh
 * user info.
 */
package com.ralvovio.demo.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.navigation.NavigationView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.demo.PageRouter
import com.ralvovio.demo.extension.className
import com.ralvovio.demo.extension.doOnUpdateNavigate
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.demo.utils.adv.extension.displayCheckIn
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserCheckInViewModel
import com.ralvovio.ui.R

import org.jetbrains.anko.startActivity

class MainDrawerActivity : MainBaseActivity() {

    /**
     * Assigned near the end of onCreated, after the click listeners are attached; the check-in
     * click handler reads it, so it relies on that assignment having already run.
     */
    private lateinit var checkinViewModel: UserCheckInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new_drawer)
        // Registration enables the @Subscribe handlers below; onDestroy undoes it.
        RxBus.get().register(this)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        getNavigateHeaderView<View>(R.id.btnSign)?.setOnClickListener {
            if (!UserControl.getInstance().isLogin()) {
                PageRouter.startSignIn(context!!)
            }
        }
        getNavigateHeaderView<View>(R.id.actionSetting)?.setOnClickListener {
            startActivity<SettingActivity>()
        }
        // The selected state mirrors the stored mode; on click, a selected (night) button stores
        // MODE_NIGHT_NO and becomes unselected, and an unselected one stores MODE_NIGHT_YES and
        // becomes selected.
        getNavigateHeaderView<View>(R.id.actionDayNight)?.isSelected = ConfigManager.getInstance().dayNightMode == AppCompatDelegate.MODE_NIGHT_YES
        getNavigateHeaderView<View>(R.id.actionDayNight)?.setOnClickListener {
            ConfigManager.getInstance().dayNightMode = if (it.isSelected) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
            it.isSelected = !it.isSelected
        }

        getNavigateHeaderView<View>(R.id.actionShare)?.setOnClickListener {
            startActivity<ShareActivity>()
        }
        getNavigateHeaderView<View>(R.id.btnExcharge)?.setOnClickListener {
            startActivity<PayRechargeActivity>()
        }
        getNavigateHeaderView<View>(R.id.layoutTicket)?.setOnClickListener {
            startActivity<TicketListActivity>()
        }
        getNavigateHeaderView<View>(R.id.layoutPassword)?.setOnClickListener {
            startActivity<UpdatePasswordActivity>()
        }
        getNavigateHeaderView<View>(R.id.btnOrder)?.setOnClickListener {
            startActivity<OrderListActivity>()
        }
        getNavigateHeaderView<View>(R.id.btnCheckin)?.setOnClickListener {
            // The value returned by checkin() is handed to displayCheckIn together with this
            // activity; the outcome reaches the observer registered below.
            checkinViewModel.checkin()
                .apply { displayCheckIn(this@MainDrawerActivity) }
        }
        getNavigateHeaderView<View>(R.id.layoutInvite)?.setOnClickListener {
            startActivity<InviteActivity>()
        }

        // A null tint list makes the menu show each icon in its own colors instead of one uniform
        // tint.
        findViewById<NavigationView>(R.id.leftNavigate).itemIconTintList = null
        findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionEmail).setOnMenuItemClickListener(simpleMenuItemClickListener {
            val emailAddress = RemoteConfigManager.getEmail()

            // ACTION_SENDTO with a mailto: URI targets only mail apps; if none is installed,
            // startActivity throws and the catch below shows the address instead.
            try {
                startActivity(
                    Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.parse("mailto:$emailAddress"))
                )
            } catch (throwable: Exception) {
                // no mail app available: show the address and offer to copy it
                context!!.let {
                    MessageDialog.Builder(it)
                        .setTitle(R.string.dialog_email_title)
                        .setMessage(emailAddress)
                        .setPositiveButton(R.string.dialog_email_copy) { di, _ ->
                            getContext().let { context ->
                                UiStyleFormat.copyValue(context, emailAddress)
                            }
                            // Closes the dialog once the address has been copied; the negative
                            // button has no listener and only dismisses.
                            di.dismiss()
                        }
                        .setNegativeButton(R.string.text_cancel, null)
                        .show()
                }
            }
        })
        findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionTelegram).setOnMenuItemClickListener(simpleMenuItemClickListener {
            PageRouter.startTelegram(context)
        })
        findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionExit).setOnMenuItemClickListener(simpleMenuItemClickListener {
            // Like the other menu items, this runs after the helper has closed the drawer.
            UserControl.getInstance().logout()
        })

        checkinViewModel = ViewModelProviders.of(this).get(UserCheckInViewModel::class.java)
        checkinViewModel.view = this
        // Only Resource.Success is acted on; other states are ignored. A non-null msg is shown,
        // and user info is requested again either way so the header can reflect the check-in.
        checkinViewModel.observerData(this, Observer {
            if (it is Resource.Success) {
                it.data?.let { response ->
                    val message = response.msg
                    if (message != null) showMessage(message)
                }
                requestUserInfo(false)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        updateNavigate()
    }

    override fun refreshFragment() {
        super.refreshFragment()
        // Forwards the refresh to the connect fragment when one is attached; nothing happens when
        // the container is empty.
        getConnectFragment()?.display()
    }

    private fun getConnectFragment(): ParentFragment? {
        // Returns null when the fragmentConnect container holds nothing; otherwise the fragment is
        // cast to MainConnectFragment3.
        return if (supportFragmentManager.findFragmentById(R.id.fragmentConnect) != null) {
            supportFragmentManager.findFragmentById(R.id.fragmentConnect) as MainConnectFragment3
        } else null
    }

    /**
     * Generic lookup inside the drawer header; the caller chooses T, and the result is null when
     * the header or the view is missing.
     */
    fun <T: View>getNavigateHeaderView(resId: Int): T? {
        return getNavigateHeaderView()?.findViewById(resId)
    }

    private fun getNavigateHeaderView(): View? {
        // Uses the first header of the NavigationView; getHeaderView returns null when no header
        // exists at that index.
        return findViewById<NavigationView>(R.id.leftNavigate).getHeaderView(0)
    }

    /**
     * Default variant: every menu action built this way closes the drawer first.
     */
    private fun simpleMenuItemClickListener(onClick:(MenuItem)->Unit): MenuItem.OnMenuItemClickListener {
        return simpleMenuItemClickListener(onClick, true)
    }

    private fun simpleMenuItemClickListener(onClick:(MenuItem)->Unit, closeDrawer: Boolean): MenuItem.OnMenuItemClickListener {
        return MenuItem.OnMenuItemClickListener {
            // The drawer is closed before the action runs. Returning true marks the click as
            // consumed, so the menu does no further handling of it.
            if (closeDrawer) findViewById<DrawerLayout>(R.id.layoutDrawer).closeDrawer(Gravity.START)
            onClick.invoke(it)
            return@OnMenuItemClickListener true
        }
    }

    private fun updateNavigate() {
        if (UserControl.getInstance().isLogin()) {
            findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionExit).isVisible = true
            getNavigateHeaderView<View>(R.id.layoutTraffic)?.visibility = View.VISIBLE
            getNavigateHeaderView<View>(R.id.itemTraffic)?.visibility = View.VISIBLE
            getNavigateHeaderView<View>(R.id.layoutUser)?.visibility = View.VISIBLE
            // The check-in button is shown only when remote config enables check-in.
            getNavigateHeaderView<View>(R.id.btnCheckin)?.visibility = if (RemoteConfigManager.getCheckin()) View.VISIBLE else View.GONE

            getNavigateHeaderView<TextView>(R.id.textName)?.text = UserControl.getInstance().getUsername()
            // The email line is hidden when the email is null or empty; its text is still set, so
            // it reads "Email: " plus whatever value there is.
            getNavigateHeaderView<TextView>(R.id.textEmail)?.visibility = if (UserControl.getInstance().getEmail().isNullOrEmpty()) View.GONE else View.VISIBLE
            getNavigateHeaderView<TextView>(R.id.textEmail)?.text = "Email: ${UserControl.getInstance().getEmail()}"
            getNavigateHeaderView<TextView>(R.id.textVip)?.text =
                getString(R.string.user_vip_level_format, className())
            getNavigateHeaderView<TextView>(R.id.textVipExpireDate)?.text = UserControl.getInstance().getVipExpireDate()
            getNavigateHeaderView<TextView>(R.id.textMoney)?.text = UserControl.getInstance().getBalance()
            getContext().let { ImageLoader.displayAvatar(it, getNavigateHeaderView<ImageView>(R.id.image), UserControl.getInstance().getAvatar()) }

            // traffic
            val traffic = UserControl.getInstance().getTraffic()
            // The traffic array is read as 0 = total, 1 = used, 2 = today.
            getNavigateHeaderView<TextView>(R.id.textTrafficTotal)?.text = UiStyleFormat.formatTraffic(traffic[0])
            getNavigateHeaderView<TextView>(R.id.textTrafficUsed)?.text = UiStyleFormat.formatTraffic(traffic[1])
            getNavigateHeaderView<TextView>(R.id.textTrafficToday)?.text = UiStyleFormat.formatTraffic(traffic[2])
            getNavigateHeaderView<TextView>(R.id.textTrafficProgress)?.text = "${UiStyleFormat.formatTraffic(traffic[1])} / ${UiStyleFormat.formatTraffic(traffic[0])}"
            getNavigateHeaderView<ProgressBar>(R.id.progressTraffic)?.let {
                // Used as a percentage of total, with total floored at 1 to avoid division by zero
                // and the result raised to at least 3 so the bar never looks empty. Examples: used
                // 500 of 2000 gives 25; used 10 of 2000 gives 0, shown as 3; a total of 0 divides
                // by 1.
                it.progress = (traffic[1] * 100 / traffic[0].coerceAtLeast(1L)).toInt().coerceAtLeast(3)
            }
        } else {
            findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionExit).isVisible = false
            getNavigateHeaderView<View>(R.id.layoutTraffic)?.visibility = View.GONE
            getNavigateHeaderView<View>(R.id.itemTraffic)?.visibility = View.GONE
            getNavigateHeaderView<View>(R.id.layoutUser)?.visibility = View.GONE
            getNavigateHeaderView<View>(R.id.btnCheckin)?.visibility = View.GONE

            // Logged out: the name and email are cleared, and the email view stays visible but
            // empty.
            getNavigateHeaderView<TextView>(R.id.textName)?.text = ""
            getNavigateHeaderView<TextView>(R.id.textEmail)?.visibility = View.VISIBLE
            getNavigateHeaderView<TextView>(R.id.textEmail)?.text = ""
        }

        // These two items depend only on remote config, whether or not the user is logged in: each
        // is shown only when its value is non-empty.
        findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionEmail).isVisible = RemoteConfigManager.getEmail().isNotEmpty()
        findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(R.id.actionTelegram).isVisible = RemoteConfigManager.getTelegram().isNotEmpty()

        // Called last, after every header and menu change above has been applied.
        doOnUpdateNavigate()
    }

    override fun onGetUserInfo() {
        super.onGetUserInfo()
        // Repaints the drawer once user info has been received.
        updateNavigate()
    }

    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    override fun onSignStatusChanged(status: RxTag.SignInStatus) {
        super.onSignStatusChanged(status)
        // Repaints on login or logout so the header and the exit item match the new state.
        updateNavigate()
    }

    @Subscribe(tags = [Tag("sign_in_request")], thread = EventThread.MAIN_THREAD)
    override fun onSignRequest(payload: String) {
        // The override exists only to carry the subscription annotation; all handling is in the
        // base class.
        super.onSignRequest(payload)
    }

    @Subscribe(tags = [Tag("toggle_drawer")], thread = EventThread.MAIN_THREAD)
    fun onRequestedToggleDrawer(toggle: RxTag.MainDrawer) {
        val drawer = findViewById<DrawerLayout>(R.id.layoutDrawer)
        if (toggle == RxTag.MainDrawer.Open) {
            drawer.openDrawer(Gravity.START)
            // Opening the drawer while logged in also requests fresh user info, which updates
            // balance, traffic and VIP data.
            if (UserControl.getInstance().isLogin()) requestUserInfo()
        } else {
            drawer.closeDrawer(Gravity.START)
        }
    }

    override fun currentFragment(): ParentFragment? {
        return getConnectFragment()
    }

    override fun backPressed(): Boolean {
        // Back first closes an open drawer and consumes the press; only a closed drawer lets the
        // base class handle it.
        return if (findViewById<DrawerLayout>(R.id.layoutDrawer).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.layoutDrawer).closeDrawer(Gravity.START)
            true
        } else {
            super.backPressed()
        }
    }
}

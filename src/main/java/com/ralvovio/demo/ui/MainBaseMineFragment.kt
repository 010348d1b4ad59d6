/*
 * Builds the account screen from the fragment_main_mine layout and wires each button to a page
 * route, a mail or Telegram intent, a clipboard copy, sign-out or a check-in request. Two
 * fragment-scoped view models feed the screen: a check-in success shows the returned message and
 * asks for fresh user info, and a user-info success re-runs updateUserUi. updateUserUi sets
 * visibility from remote config values and login state, and is re-run on resume, on display and on
 * sign-in or user-info notifications. The view models are created in onViewCreated, so onDisplay
 * must not run before it.
 */
package com.ralvovio.demo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.demo.PageRouter
import com.ralvovio.demo.utils.adv.extension.displayCheckIn
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserCheckInViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.ui.R

import org.jetbrains.anko.support.v4.startActivity

/**
 * Open so subclasses can extend updateUserUi and the two notification hooks at the end while
 * keeping the same click wiring.
 */
open class MainBaseMineFragment: ParentFragment() {

    /**
     * Both view models are lateinit and assigned near the end of onViewCreated. Any earlier use
     * throws.
     */
    private lateinit var userInfoViewModel: UserInfoViewModel
    private lateinit var checkinViewModel: UserCheckInViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only acts when no user is logged in. For a logged-in user the click does nothing.
        requireView().findViewById<View>(R.id.btnSign).setOnClickListener {
            if (!UserControl.getInstance().isLogin()) {
                PageRouter.startSignIn(this.context!!)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.btnEmail).setOnClickListener {
            // The address is read at click time, so a remote config change takes effect without
            // rebuilding the view.
            val email = RemoteConfigManager.getEmail()
            // startActivity throws when no app handles the mailto URI. The catch then shows the
            // address in a dialog whose positive button copies it to the clipboard.
            try {
                startActivity(
                        Intent(Intent.ACTION_SENDTO)
                                .setData(Uri.parse("mailto:$email"))
                )
            } catch (ex: Exception) {
                MessageDialog.Builder(context!!)
                        .setTitle(R.string.dialog_email_title)
                        .setMessage(email)
                        .setPositiveButton(R.string.dialog_email_copy) {di, _ ->
                            copyValue(email)
                            di.dismiss()
                        }
                        .setNegativeButton(R.string.text_cancel, null)
                        .show()
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.btnRate).setOnClickListener {
            PageRouter.startGooglePlay(this.context!!, this.context?.packageName ?: "")
        }

        requireView().findViewById<TextView>(R.id.btnExcharge).setOnClickListener {
            startActivity<PayRechargeActivity>()
        }

        requireView().findViewById<RelativeLayout>(R.id.btnOrder).setOnClickListener {
            startActivity<OrderListActivity>()
        }

        // Prefer the official Telegram client, then Telegram X; otherwise report an error
        requireView().findViewById<RelativeLayout>(R.id.btnTelegram).setOnClickListener {
            val url = RemoteConfigManager.getTelegram()
            val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
            )
            // A launch that throws in either branch falls through to the error message below.
            // Because the second check is an else-if, Telegram X is not tried after the official
            // client fails. The intent is only started with a package set, so no generic handler
            // opens the URL.
            if (DeviceHelper.isAppInstalled(this@MainBaseMineFragment.context, "org.telegram.messenger")) {
                try {
                    intent.setPackage("org.telegram.messenger")
                    this@MainBaseMineFragment.context?.startActivity(intent)
                    return@setOnClickListener
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else if (DeviceHelper.isAppInstalled(this@MainBaseMineFragment.context, "org.thunderdog.challegram")) {
                try {
                    intent.setPackage("org.thunderdog.challegram")
                    this@MainBaseMineFragment.context?.startActivity(intent)
                    return@setOnClickListener
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            // The error is shown only when the host is a ParentActivity. Otherwise a click with no
            // usable client does nothing visible.
            if (this@MainBaseMineFragment.context is ParentActivity) {
                (this@MainBaseMineFragment.context as ParentActivity).showMessage(R.string.error_telegram_group)
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.layoutPassword).setOnClickListener {
            startActivity<UpdatePasswordActivity>()
        }

        // Unlike the other lookups, this one uses a safe call, so a layout without layoutInvite is
        // tolerated.
        requireView().findViewById<RelativeLayout>(R.id.layoutInvite)?.setOnClickListener {
            startActivity<InviteActivity>()
        }

        requireView().findViewById<ImageView>(R.id.btnSignOut).setOnClickListener {
            UserControl.getInstance().logout()
        }

        requireView().findViewById<RelativeLayout>(R.id.btnShare).setOnClickListener {
            startActivity(Intent(this@MainBaseMineFragment.context, ShareActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.btnPrivacy).setOnClickListener {
            PageRouter.startPrivacy(this@MainBaseMineFragment.context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.btnCheckin).setOnClickListener {
            // The check-in result arrives later through the observer set up below. displayCheckIn
            // runs straight away and does not wait for that result.
            checkinViewModel.checkin()
            this.activity?.let { displayCheckIn(it) }
        }

        requireView().findViewById<RelativeLayout>(R.id.layoutTicket).setOnClickListener {
            startActivity<TicketListActivity>()
        }

        // Scoped to this fragment, so the same instance is returned while the fragment lives.
        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        userInfoViewModel.observerData(this, Observer {
            // Only Success refreshes the UI. Other Resource states are ignored.
            if (it is Resource.Success) {
                updateUserUi()
            }
        })

        checkinViewModel = ViewModelProviders.of(this).get(UserCheckInViewModel::class.java)
        checkinViewModel.view = this
        checkinViewModel.observerData(this, Observer {
            if (it is Resource.Success) {
                // After a successful check-in, the server's msg is shown if present. Then
                // info(false) is called, whose Success reaches the observer above and calls
                // updateUserUi, so check-in changes show up without a manual refresh.
                it.data?.msg?.let { message -> this@MainBaseMineFragment.showMessage(message) }
                userInfoViewModel.info(false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Refreshes visibility only, with no network request. onDisplay below both fetches user
        // info and refreshes.
        updateUserUi()
    }

    override fun onDisplay() {
        super.onDisplay()
        // Relies on onViewCreated having assigned userInfoViewModel.
        requestUserInfo()
        updateUserUi()
    }

    private fun requestUserInfo() {
        userInfoViewModel.info(false)
    }

    protected open fun updateUserUi() {
        // Each contact row is shown only when its remote value is non-empty. With an empty email
        // and a non-empty Telegram URL, btnEmail is GONE, btnTelegram is VISIBLE and layoutContact
        // stays VISIBLE. If both values are empty, the whole contact section is GONE.
        requireView().findViewById<RelativeLayout>(R.id.btnEmail).visibility =
            if (RemoteConfigManager.getEmail().isNotEmpty()) View.VISIBLE else View.GONE
        
        requireView().findViewById<RelativeLayout>(R.id.btnTelegram).visibility =
            if (RemoteConfigManager.getTelegram().isNotEmpty()) View.VISIBLE else View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.layoutContact).visibility =
            if (RemoteConfigManager.getEmail().isEmpty() && RemoteConfigManager.getTelegram().isEmpty()) View.GONE else View.VISIBLE

        if (UserControl.getInstance().isLogin()) {
            requireView().findViewById<ImageView>(R.id.btnSignOut).visibility = View.VISIBLE
            // Even when logged in, the check-in row also needs the remote check-in flag to be
            // true.
            requireView().findViewById<RelativeLayout>(R.id.btnCheckin).visibility = if (RemoteConfigManager.getCheckin()) View.VISIBLE else View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutTraffic).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.itemTraffic).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.itemInfo).visibility = View.VISIBLE
        } else {
            // Logged out: sign-out, check-in, traffic and info views are all hidden, whatever the
            // remote config says.
            requireView().findViewById<ImageView>(R.id.btnSignOut).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.btnCheckin).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutTraffic).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.GONE
            requireView().findViewById<View>(R.id.itemTraffic).visibility = View.GONE
            requireView().findViewById<View>(R.id.itemInfo).visibility = View.GONE
        }
    }

    /**
     * The status value is not used. Any sign-in change simply re-applies the visibility rules.
     */
    open fun onSignStatusChanged(status: RxTag.SignInStatus) {
        this.updateUserUi()
    }

    /**
     * The payload is ignored. The UI is redrawn from UserControl and remote config as they are
     * now.
     */
    open fun onUserInfoUpdated(payload: String) {
        updateUserUi()
    }

    /**
     * Used by the email fallback dialog. It puts the string on the clipboard as plain text under
     * the label "text".
     */
    protected fun copyValue(message: String) {
        (this.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("text", message))
    }

}

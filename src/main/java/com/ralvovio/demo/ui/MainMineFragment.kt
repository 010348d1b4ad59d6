/*
 * Shows the signed-in user's account details on the "mine" page. The fragment registers with the
 * RxBus in onCreate and unregisters in onDestroy, so its two subscribers receive sign-in and
 * user-info events only in between, and both pass them on to the base class. updateUserUi reads
 * every value from the UserControl singleton and writes it into views on the fragment's root view.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R

class MainMineFragment : MainBaseMineFragment() {

    companion object {
        fun newInstance(): MainMineFragment {
            return MainMineFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be paired with the unregister in onDestroy, or the bus keeps delivering to a
        // destroyed fragment.
        RxBus.get().register(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)

    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("sign_in_status_changed")])
    override fun onSignStatusChanged(status: RxTag.SignInStatus) {
        super.onSignStatusChanged(status)
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("user_info_updated")])
    override fun onUserInfoUpdated(payload: String) {
        super.onUserInfoUpdated(payload)
    }

    override fun updateUserUi() {
        super.updateUserUi()
        // When logged out, only the name and email are cleared, and the VIP, avatar, traffic and
        // balance views keep their last values.
        if (UserControl.getInstance().isLogin()) {
            view!!.findViewById<TextView>(R.id.textVip).text = getString(R.string.user_vip_level_format, UserControl.getInstance().getVip().toString())
            view!!.findViewById<TextView>(R.id.textName).text = UserControl.getInstance().getUsername()
            view!!.findViewById<TextView>(R.id.textEmail).text = "Email: ${UserControl.getInstance().getEmail()}"
            view!!.findViewById<TextView>(R.id.textVipExpireDate).text = UserControl.getInstance().getVipExpireDate()
            ImageLoader.displayAvatar(context, view!!.findViewById<ImageView>(R.id.image), UserControl.getInstance().getAvatar())
            // The traffic array is read by index: 0 is shown as total, 1 as used and 2 as today,
            // so it needs at least three entries.
            val traffic = UserControl.getInstance().getTraffic()
            view!!.findViewById<TextView>(R.id.textTrafficTotal).text = UiStyleFormat.formatTraffic(traffic[0])
            view!!.findViewById<TextView>(R.id.textTrafficUsed).text = UiStyleFormat.formatTraffic(traffic[1])
            view!!.findViewById<TextView>(R.id.textTrafficToday).text = UiStyleFormat.formatTraffic(traffic[2])
            view!!.findViewById<TextView>(R.id.textTrafficProgress).text = "${UiStyleFormat.formatTraffic(traffic[1])} / ${UiStyleFormat.formatTraffic(traffic[0])}"
            // The percentage uses integer division with the total raised to at least 1, and the
            // result is raised to at least 3. Used 250 of 1000 gives 25, used 10 of 1000 gives 1
            // and shows 3, and a total of 0 divides by 1.
            view!!.findViewById<ProgressBar>(R.id.progressTraffic).progress = ((100L * traffic[1] / traffic[0].coerceAtLeast(1L)).toInt()).coerceAtLeast(3)
            view!!.findViewById<TextView>(R.id.textMoney).text = UserControl.getInstance().getBalance()
        } else {
            view!!.findViewById<TextView>(R.id.textName).text = ""
            view!!.findViewById<TextView>(R.id.textEmail).text = ""
        }
    }

}

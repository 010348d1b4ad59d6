/*
 * Rebuilds the user's line list from subscription sources and passes the update to the inherited
 * request. sub() makes one Sub for each non-empty ss, ssr or v2ray link, with types 1, 2 and 3.
 * When remote config enables loginless mode, it then appends the sources from loginlessSub().
 * loginlessSub() reads each configured link's "lt" query value and turns it into a type by adding
 * ten.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application
import android.net.Uri
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Line
import com.ralvovio.connect.Sub
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import rx.Observable

class LineListViewModel(application: Application) :
    BaseViewModel<List<Line>, Resource<List<Line>>>(application) {
    
    fun list() {
        // clearLine runs first, before updateSub is called and before request subscribes to
        // anything.
        ConnectManagerProxy.clearLine()
        request(
            ConnectManagerProxy.updateSub(sub().toTypedArray()) as Observable<List<Line>>
        )
    }
    
    private fun sub(): ArrayList<Sub> {
        val subLink = UserControl.getInstance().getSubLink()
        val subs = arrayListOf<Sub>()
        // If subLink is null, each safe-call check gives false, so no login-based source is added.
        if (subLink?.ss?.isNotEmpty() == true) {
            subs.add(Sub.instance(1, subLink.ss))
        }
        if (subLink?.ssr?.isNotEmpty() == true) {
            subs.add(Sub.instance(2, subLink.ssr))
        }
        if (subLink?.v2ray?.isNotEmpty() == true) {
            subs.add(Sub.instance(3, subLink.v2ray))
        }
        // Loginless sources come after any login-based ones, even when the login-based list is
        // empty.
        if (RemoteConfigManager.loginless()) {
            subs.addAll(loginlessSub())
        }
        return subs
    }
    
    private fun loginlessSub(): ArrayList<Sub> {
        val subs = arrayListOf<Sub>()
        // If loginlessLink() gives null, nothing is added and an empty list is returned.
        RemoteConfigManager.loginlessLink()?.forEach {
            val uri = Uri.parse(it)
            // relative links are resolved against the configured host
            val link: String by lazy {
                // The lazy value is built only when an lt branch uses it. A link such as "/x?lt=2"
                // gets its host spliced on and becomes type 12.
                if (it.startsWith("/")) RemoteConfigManager.spliceHost(it) else it
                
            }
            // A missing lt value, or any value other than 1, 2, 3, 5 or 6, skips the link.
            when (uri.getQueryParameter("lt")) {
                "1" -> subs.add(Sub.instance(11, link))
                "2" -> subs.add(Sub.instance(12, link))
                "3" -> subs.add(Sub.instance(13, link))
                "5" -> subs.add(Sub.instance(15, link))
                "6" -> subs.add(Sub.instance(16, link))
            }
        }
        return subs
    }
}

package com.ralvovio.presentation

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.remote.RemoteVersionViewModel
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.view.IView
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.order.OrderListViewModel
import com.ralvovio.presentation.vm.pay.PayQueryViewModel
import com.ralvovio.presentation.vm.pay.PayRequestViewModel
import com.ralvovio.presentation.vm.pay.PlanListViewModel
import com.ralvovio.presentation.vm.pay.PromoViewModel
import com.ralvovio.presentation.vm.pay.PurchaseViewModel
import com.ralvovio.presentation.vm.user.NoticeViewModel
import com.ralvovio.presentation.vm.user.NoticesViewModel
import com.ralvovio.presentation.vm.user.TicketCloseViewModel
import com.ralvovio.presentation.vm.user.TicketCreateViewModel
import com.ralvovio.presentation.vm.user.TicketDetailViewModel
import com.ralvovio.presentation.vm.user.TicketListViewModel
import com.ralvovio.presentation.vm.user.TicketReplyViewModel
import com.ralvovio.presentation.vm.user.UserCheckInViewModel
import com.ralvovio.presentation.vm.user.UserCodeViewModel
import com.ralvovio.presentation.vm.user.UserForgetResetPwdViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import com.ralvovio.presentation.vm.user.UserSignUpViewModel
import com.ralvovio.presentation.vm.user.UserUpdatePwdViewModel
import com.ralvovio.stubs.panel.PanelServer
import com.ralvovio.utils.secret.SecretHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.file.Paths

/**
 * The remote config and session rules the screens rest on (the screens' own tests in com.ralvovio.demo drive
 * the jobs), through the view models as the screens call them, against the panel stand-in
 * (started once, on a free port; -Dpanel.host points the app at it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PanelFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    private var failure: String? = null

    @Before
    fun setUp() {
        // as BaseApplication.onCreate
        AppKeeper.init(app)
        SecretHelper.init(app)
        MkvPreferenceDataStore.init(app)
        owner.registry.currentState = Lifecycle.State.RESUMED
        server
    }

    /** Runs [action] and drives the main looper until the view model posts a value or tells its view of a failure. */
    private fun <T> BaseViewModel<T, Resource<T>>.await(action: () -> Unit): Resource<T>? {
        var got: Resource<T>? = null
        var failed = false
        failure = null
        view = object : IView {
            override fun onFailure(msg: String?) { failed = true; failure = msg }
            override fun onRequest() {}
            override fun onComplete() {}
        }
        var armed = false
        observerData(owner, Observer { if (armed && it != null) got = it })
        armed = true
        action()
        idleUntil { got != null || failed }
        return got
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("no reply in time", done())
    }

    private fun <T> Resource<T>?.data(): T = (this as Resource.Success<T>).data
    private fun Resource<*>?.error(): String? = (this as Resource.Failure<*>).throwable.message

    private fun signIn(email: String, password: String, code: String? = null): Resource<*>? =
        UserSignInViewModel(app).let { vm ->
            vm.await { vm.signIn(UserEditor().apply { this.email = email; this.password = password; this.code = code }) }
        }

    private fun buy(planId: String, coupon: String = ""): Resource<*>? = PurchaseViewModel(app).let { vm ->
        vm.await { vm.purchase(PurchaseEditor().apply { this.planId = planId; promo = coupon }) }
    }

    @Test
    fun remoteConfigStored() {
        server.config()["loginless"] = 1
        // SplashActivity's chain
        var host: String? = null
        RemoteConfigManager.chooseRemoteHost().flatMap { RemoteConfigManager.requestConfig() }
            .flatMap { RemoteConfigManager.chooseHost() }.subscribe({ host = it }, { throw it })
        idleUntil { host != null }
        assertEquals(base, host)
        assertEquals(listOf(base), RemoteConfigManager.getHostList())
        assertEquals("support@example.com", RemoteConfigManager.getEmail())
        assertEquals("stand-in-chat-key", RemoteConfigManager.crispKey())
        assertTrue(RemoteConfigManager.loginless())
        assertEquals(3, RemoteConfigManager.loginlessLink()!!.size)
        assertTrue(RemoteConfigManager.isCodeRegister())
        assertEquals(1, RemoteConfigManager.getCaptchaLogin())
        assertFalse(RemoteConfigManager.malioPlans())
        server.config()["loginless"] = 0
        assertEquals("${base}user/shop", RemoteConfigManager.getStoreUrl())
    }

    @Test
    fun signInKeepsSessionInfoAndRefusesShortBalance() {
        assertTrue(signIn("alice@example.com", "alice123") is Resource.Success)
        val user = UserControl.getInstance()
        assertTrue(user.isLogin() && user.getCookieValue().startsWith("sid="))

        UserInfoViewModel(app).let { vm -> vm.await { vm.info() } }.data()
        assertEquals("50.00", user.getBalance())
        assertTrue(user.getVip() == 1 && user.vipAvailable())
        assertEquals(100L shl 20, user.getTraffic()[0])
        assertTrue(user.getSubLink()!!.ss!!.endsWith("?mu=3"))

        assertTrue(signIn("bob@example.com", "bob12345") is Resource.Success)
        assertEquals("balance too low: 2.50 < 10.00", buy("1").error())
    }

    companion object {
        val server: PanelServer by lazy {
            PanelServer.start(0, Paths.get("stubs/panel/seed.json")).also { System.setProperty("panel.host", it.baseUrl() + "/") }
        }
        val base get() = server.baseUrl() + "/"
    }
}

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
 * Every job through its view model, called as the screens call it, against the panel stand-in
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
    fun remoteConfigVersionAndNotices() {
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

        val versionVm = RemoteVersionViewModel(app)
        var version: Resource<Version>? = null
        versionVm.observerData(owner, Observer { version = it })
        versionVm.get()
        idleUntil { version != null }
        assertEquals(101, version.data().code)
        assertEquals("1.0.1", ConfigManager.getInstance().version.name)

        val notice = NoticeViewModel(app).let { vm -> vm.await { vm.get() } }.data()
        assertEquals("1", notice.id)
        assertTrue(notice.content!!.startsWith("Welcome"))
        val notices: List<Notification> = NoticesViewModel(app).let { vm -> vm.await { vm.get() } }.data()
        assertEquals(listOf("1"), notices.map { it.id })
    }

    @Test
    fun signInInfoCheckInShopPayOrdersPassword() {
        assertEquals(app.getString(R.string.error_input_email), signIn("", "alice123").error())
        assertNull(signIn("alice@example.com", "wrong"))
        assertEquals("wrong e-mail or password", failure)
        assertTrue(signIn("alice@example.com", "alice123") is Resource.Success)
        val user = UserControl.getInstance()
        assertTrue(user.isLogin() && user.getCookieValue().startsWith("sid="))

        UserInfoViewModel(app).let { vm -> vm.await { vm.info() } }.data()
        assertEquals("50.00", user.getBalance())
        assertTrue(user.getVip() == 1 && user.vipAvailable())
        assertEquals(100L shl 20, user.getTraffic()[0])
        assertTrue(user.getSubLink()!!.ss!!.endsWith("?mu=3"))

        val checkIn = UserCheckInViewModel(app)
        assertTrue(checkIn.await { checkIn.checkin() }.data().msg!!.startsWith("checked in"))
        assertEquals("already checked in today", checkIn.await { checkIn.checkin() }.error())

        val plans = PlanListViewModel(app).let { vm -> vm.await { vm.list() } }.data()
        assertEquals(listOf("Basic Month", "Pro Quarter"), plans.map { it.name })
        assertEquals("30", plans[0].content.levelExpire)
        val promo = PromoViewModel(app).let { vm -> vm.await { vm.check("SAVE20", "1") } }.data()
        assertEquals(20.0, promo.promoValue(), 0.0)
        assertTrue(buy("1", "SAVE20") is Resource.Success)
        UserInfoViewModel(app).let { vm -> vm.await { vm.info() } }
        assertEquals("42.00", user.getBalance())
        val orders = OrderListViewModel(app).let { vm -> vm.await { vm.list() } }.data()
        assertEquals(listOf("Basic Month"), orders.map { it.name })
        assertEquals("8.00", orders[0].price)

        val payment = PayRequestViewModel(app).let { vm ->
            vm.await { vm.get(PayRequestEditor().apply { price = "10"; payType = PayType.alipay() }) }
        }.data()
        assertTrue(payment.url.startsWith(base + "pay/") && payment.payId.isNotEmpty())
        assertFalse(PayQueryViewModel(app).let { vm -> vm.await { vm.get(payment.payId) } }.data())

        val pwd = UserUpdatePwdViewModel(app)
        assertTrue(pwd.await { pwd.update(UserEditor().apply { oldPassword = "alice123"; password = "alice456" }) } is Resource.Success)
        assertTrue(signIn("alice@example.com", "alice456") is Resource.Success)
    }

    @Test
    fun signUpTicketsResetPassword() {
        val email = "carol@example.com"
        UserCodeViewModel(app).let { vm -> vm.await { vm.code(email) } }.data()
        val signUp = UserSignUpViewModel(app)
        assertTrue(signUp.await {
            signUp.signUp(UserEditor().apply { name = "carol"; this.email = email; password = "carol123"; emailCode = server.lastEmailCode(email) })
        } is Resource.Success)
        assertTrue(UserControl.getInstance().isLogin())

        val create = TicketCreateViewModel(app)
        create.await { create.create(TicketEditor().apply { title = "No lines"; content = "The list is empty." }) }.data()
        val tickets = TicketListViewModel(app).let { vm -> vm.await { vm.list() } }.data()
        assertEquals(listOf("No lines"), tickets.map { it.title })
        val id = tickets[0].id
        val reply = TicketReplyViewModel(app)
        reply.await { reply.reply(TicketEditor().apply { this.id = id; content = "Still empty." }) }.data()
        val ticket = TicketDetailViewModel(app).let { vm -> vm.await { vm.get(id) } }.data()
        assertEquals("No lines", ticket.title)
        assertEquals(listOf("Still empty.", "The list is empty."), ticket.replies!!.map { it.content })
        TicketCloseViewModel(app).let { vm -> vm.await { vm.close(id) } }.data()
        assertEquals(Ticket.State.Closed, TicketListViewModel(app).let { vm -> vm.await { vm.list() } }.data()[0].status)

        val reset = UserForgetResetPwdViewModel(app)
        reset.await { reset.reset(UserEditor().apply { this.email = "bob@example.com" }) }.data()
        assertTrue(signIn("bob@example.com", server.lastEmailCode("bob@example.com")) is Resource.Success)
        assertEquals("balance too low: 2.50 < 10.00", buy("1").error())
    }

    companion object {
        val server: PanelServer by lazy {
            PanelServer.start(0, Paths.get("stubs/panel/seed.json")).also { System.setProperty("panel.host", it.baseUrl() + "/") }
        }
        val base get() = server.baseUrl() + "/"
    }
}

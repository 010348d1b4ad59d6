/*
 * Each test starts ConnectManagerProxy with a launched activity and a main-looper Handler, and
 * collects the states posted on RxBus under vpn_state_changed. Lines come from the panel's
 * subscription links. Results delivered through the main looper are awaited by polling it, and
 * tearDown stops the proxy and clears the chosen line.
 */
package com.ralvovio.connect

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import com.bige0.shadowsocksr.ShadowsocksApplication
import com.bige0.shadowsocksr.ShadowsocksVpnService
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.ralvovio.demo.Screens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Lines from the panel's subscriptions, connecting and disconnecting through the ShadowsocksR stand-in service, its
 * delay test and the tunnel settings, through ConnectManagerProxy as MergeApplication (the manifest's application)
 * wires it and MainBaseActivity starts it.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectManagerProxyTest {
    companion object {
        /**
         * Reads Screens.panel once before the first test, so whatever its first access does is
         * finished before any test code runs.
         */
        @BeforeClass @JvmStatic fun panel() { Screens.panel }
        /**
         * Sentinel compared by identity, so await can tell "no result yet" apart from a result
         * that is null or false.
         */
        val NONE = Any()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val panel = Screens.panel
    private lateinit var activity: Activity
    private val states = mutableListOf<State>()
    private val bus = object {
        @Subscribe(tags = [Tag("vpn_state_changed")])
        fun onVpnStateChanged(state: State) {
            states.add(state)
        }
    }

    @Before
    fun setUp() {
        // the SSR service the main screen binds; VPN consent already given
        val ssr = Robolectric.buildService(ShadowsocksVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ShadowsocksVpnService::class.java), ssr.onBind(null))
        ShadowVpnService.setPrepareResult(null)
        // MainBaseActivity.onCreated
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Work posted through this Handler runs only when the test drains the main looper.
        ConnectManagerProxy.onCreate(activity, Handler(Looper.getMainLooper()))
        RxBus.get().register(bus)
        idle()
    }

    @After
    fun tearDown() {
        RxBus.get().unregister(bus)
        ConnectManagerProxy.onDestroy()
        ConnectManagerProxy.clearLine()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Hands start a setter, then polls every 10 ms for up to 10 s, draining the main looper on
     * each pass because results are delivered there. Fails if nothing was set.
     */
    private fun <T> await(start: (set: (T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        start { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result === NONE && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
        assertTrue("no result in time", result !== NONE)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Waits for the first list updateSub emits. A null Observable or a null element fails with a
     * NullPointerException.
     */
    private fun update(vararg subs: Sub): List<Line> = await { set -> ConnectManagerProxy.updateSub(arrayOf(*subs))!!.subscribe { set(it!!) } }

    /** The loginless links of the panel: lt=1 ss, 2 ssr, 3 vmess, 5 vless, 6 trojan (line type lt+10). */
    private fun lines(vararg lt: Int) = update(*lt.map { Sub.instance(10 + it, "${panel.baseUrl()}/link/free?lt=$it") }.toTypedArray())

    private fun connect(line: Line?): Boolean = await { set ->
        ConnectManagerProxy.setLine(line)
        // Errors map to false, so a failed connect shows as a false result rather than an
        // exception.
        ConnectManagerProxy.connect(activity).subscribe({ set(it) }, { set(false) })
    }

    @Test
    fun subscriptionsBecomeLines() {
        val lines = lines(1, 2, 3, 5, 6)
        assertEquals(listOf(11, 12, 13, 15, 16), lines.map { it.type }.distinct().sorted())
        // getLines holds all 20 lines from the five subscriptions, not only one kind.
        assertEquals(20, ConnectManagerProxy.getLines()!!.size)
        val ssr = lines.first { it.type == 12 && it.name == "JP 02 Local" }
        assertEquals(listOf("127.0.0.1", "10802", "pw-node-2", "chacha20-ietf", "auth_aes128_md5::::http_simple::localhost"),
            listOf(ssr.host, ssr.port.toString(), ssr.password, ssr.encrypt, ssr.extra))
        val vless = lines.first { it.type == 15 && it.name == "US 03 Local" }
        assertEquals(listOf("localhost", "10803", "0b6c6b4e-1f0e-4a53-9d7c-2d5b3f3c6a03"), listOf(vless.host, vless.port.toString(), vless.password))
        assertEquals("aes-128-gcm", lines.first { it.type == 11 && it.name == "US 03 Local" }.encrypt)
        assertEquals("pw-node-3", lines.first { it.type == 16 && it.name == "US 03 Local" }.password)
    }

    @Test
    fun badBodyAddsNoLines() {
        // A local file URI whose body is "x", which yields no lines.
        val bad = File.createTempFile("sub", ".txt").apply { writeText("x") }.toURI().toString()
        val lines = update(Sub.instance(3, "${panel.baseUrl()}/link/free?lt=3"), Sub.instance(2, bad))
        // Only the good subscription's four lines come back, in the order its body lists them. The
        // bad subscription makes nothing fail.
        assertEquals(listOf("HK 01 Local", "JP 02 Local", "US 03 Local", "SG 04 Self"), lines.map { it.name })
        assertTrue(lines.all { it.type == 3 })
    }

    @Test
    fun ssrLineConnectsAndDisconnects() {
        assertTrue(connect(lines(2).first()))
        idle()
        assertTrue(ConnectManagerProxy.isConnected())
        assertEquals(listOf(State.Connecting, State.Connected), states.takeLast(2))
        ConnectManagerProxy.disconnect()
        idle()
        assertFalse(ConnectManagerProxy.isConnected())
        assertEquals(listOf(State.Stopping, State.Stopped), states.takeLast(2))
    }

    @Test
    fun ssrDelayIsHandedBackOnTheMainThread() {
        // "SG 04 Self" points at the panel's own port
        val line = lines(2).first { it.port == panel.port() }
        val thread = await<Boolean> { set ->
            ConnectManagerProxy.measureDelay(line)!!.subscribe { set(it >= 0 && Looper.myLooper() == Looper.getMainLooper()) }
        }
        assertTrue("ssr delay on the main thread", thread)
    }

    @Test
    fun settingsReachTheSsrProfile() {
        // These settings are set on the proxy before connect, which copies them into the active
        // profile.
        ConnectManagerProxy.route = Route.BYPASS_CHN
        ConnectManagerProxy.IPV6 = true
        ConnectManagerProxy.UDP = true
        ConnectManagerProxy.proxyApp = true
        ConnectManagerProxy.setProxyAppList(mutableListOf(ProxyApp(app.packageManager, app.applicationInfo, "org.example.browser")))
        ConnectManagerProxy.setLine(lines(2).first())
        // Not awaited: the profile is read right after the call, so it must already hold these
        // values.
        ConnectManagerProxy.connect(activity)
        val profile = ShadowsocksApplication.app.profileManager.getProfile(ShadowsocksApplication.app.profileId())!!
        // BYPASS_CHN becomes "bypass-china". individual lists the chosen package and then the
        // app's own, separated by a newline.
        assertEquals(listOf("bypass-china", "org.example.browser\n${app.packageName}"), listOf(profile.route, profile.individual))
        assertTrue(profile.ipv6 && profile.udpdns && profile.proxyApps)
        // Reset on the per-app screen leaves only the app itself
        ConnectManagerProxy.setProxyAppList(null)
        assertEquals(app.packageName, ConnectManagerProxy.proxyAppList)
    }
}

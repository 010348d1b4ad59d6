package com.ralvovio.connect

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.belvetec.ang.service.V2RayVpnService
import com.bige0.shadowsocksr.ShadowsocksApplication
import com.bige0.shadowsocksr.ShadowsocksVpnService
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.demo.ConnectProviderMergeImpl
import com.ralvovio.stubs.panel.PanelServer
import com.ralvovio.utils.ConfigImpl
import com.ralvovio.utils.secret.SecretHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.URL
import java.nio.file.Paths
import java.util.Base64

/**
 * Lines from the panel's subscriptions, connecting and disconnecting through the engines' stand-in services, delay
 * tests and the tunnel settings, all through ConnectManagerProxy wired as MergeApplication and MainBaseActivity do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectManagerProxyTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelServer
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
        panel = PanelServer.start(0, Paths.get("stubs/panel/seed.json"))
        // BaseApplication.onCreate, then MergeApplication.initConnectManager
        AppKeeper.init(app)
        SecretHelper.init(app)
        MkvPreferenceDataStore.init(app)
        val merge = ConnectProviderMergeImpl()
        merge.initService(app, Activity::class)
        merge.setServiceNotificationResourceProvider(object : IServiceNotificationResourceProvider {
            override fun getNotificationColor() = 0xFF3F51B5.toInt()
            override fun getNotificationIntent(): PendingIntent = PendingIntent.getActivity(app, 0,
                Intent(app, Activity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE)
            override fun getNotificationLargeIcon() = android.R.drawable.ic_dialog_info
            override fun getNotificationSmallIcon() = android.R.drawable.ic_dialog_info
        })
        ConnectManagerProxy.init(merge)
        // the SSR service the main screen binds; VPN consent already given
        val ssr = Robolectric.buildService(ShadowsocksVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ShadowsocksVpnService::class.java), ssr.onBind(null))
        ShadowVpnService.setPrepareResult(null)
        // MainBaseActivity.onCreated
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ConnectManagerProxy.onCreate(activity, Handler(Looper.getMainLooper()))
        RxBus.get().register(bus)
        idle()
    }

    @After
    fun tearDown() {
        RxBus.get().unregister(bus)
        ConnectManagerProxy.onDestroy()
        ConnectManagerProxy.clearLine()
        panel.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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

    private fun update(vararg subs: Sub): List<Line> = await { set -> ConnectManagerProxy.updateSub(arrayOf(*subs))!!.subscribe { set(it!!) } }

    /** The loginless links of the panel: lt=1 ss, 2 ssr, 3 vmess, 5 vless, 6 trojan (line type lt+10). */
    private fun lines(vararg lt: Int) = update(*lt.map { Sub.instance(10 + it, "${panel.baseUrl()}/link/free?lt=$it") }.toTypedArray())

    private fun connect(line: Line?): Boolean = await { set ->
        ConnectManagerProxy.setLine(line)
        ConnectManagerProxy.connect(activity).subscribe({ set(it) }, { set(false) })
    }

    @Test
    fun subscriptionsBecomeLines() {
        val lines = lines(1, 2, 3, 5, 6)
        assertEquals(listOf(11, 12, 13, 15, 16), lines.map { it.type }.distinct().sorted())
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
    fun unknownLinksAndBadBodiesAddNoLines() {
        val vmess = String(Base64.getMimeDecoder().decode(URL("${panel.baseUrl()}/link/free?lt=3").readText()))
        fun file(text: String) = File.createTempFile("sub", ".txt").apply { writeText(text) }.toURI().toString()
        val lines = update(
            Sub.instance(3, file(Base64.getEncoder().encodeToString("$vmess\nsocks://user@127.0.0.1:1080#Other\n".toByteArray()))),
            Sub.instance(2, file("x")),
            Sub.instance(2, "${panel.baseUrl()}/link/unknown?mu=1"))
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
    fun delayTestTimesAConnectToTheLinesServer() {
        // "SG 04 Self" points at the panel's own port; "HK 01 Local" at 10801, where nothing listens
        val lines = lines(2, 3)
        val delay = { line: Line -> await<Long> { set -> ConnectManagerProxy.measureDelay(line)!!.subscribe({ set(it) }, { set(-2) }) } }
        assertTrue(delay(lines.first { it.type == 13 && it.port == panel.port() }) >= 0)
        assertEquals(-1L, delay(lines.first { it.type == 13 && it.port == 10801 }))
        val thread = await<Boolean> { set ->
            ConnectManagerProxy.measureDelay(lines.first { it.type == 12 && it.port == panel.port() })!!
                .subscribe { set(it >= 0 && Looper.myLooper() == Looper.getMainLooper()) }
        }
        assertTrue("ssr delay on the main thread", thread)
    }

    @Test
    fun settingsReachTheEngines() {
        ConnectManagerProxy.route = Route.BYPASS_CHN
        ConnectManagerProxy.IPV6 = true
        ConnectManagerProxy.UDP = true
        ConnectManagerProxy.proxyApp = true
        ConnectManagerProxy.setProxyAppList(mutableListOf(ProxyApp(app.packageManager, app.applicationInfo, "org.example.browser")))
        val lines = lines(2, 3)
        ConnectManagerProxy.setLine(lines.first { it.type == 13 })
        ConnectManagerProxy.connect(activity)
        val v2 = ConfigImpl.getInstance()
        assertEquals("2", v2.getPrefString("pref_routing_mode", ""))
        assertTrue(v2.getPrefBoolean("pref_forward_ipv6", false) && v2.getPrefBoolean("pref_per_app_proxy", false))
        assertEquals(setOf("org.example.browser", app.packageName), v2.getPrefStringSet("pref_per_app_proxy_set", null))
        ConnectManagerProxy.setLine(lines.first { it.type == 12 })
        ConnectManagerProxy.connect(activity)
        val profile = ShadowsocksApplication.app.profileManager.getProfile(ShadowsocksApplication.app.profileId())!!
        assertEquals(listOf("bypass-china", "org.example.browser\n${app.packageName}"), listOf(profile.route, profile.individual))
        assertTrue(profile.ipv6 && profile.udpdns && profile.proxyApps)
        // Reset on the per-app screen leaves only the app itself
        ConnectManagerProxy.setProxyAppList(null)
        assertEquals(app.packageName, ConnectManagerProxy.proxyAppList)
    }

    private companion object {
        val NONE = Any()
    }
}

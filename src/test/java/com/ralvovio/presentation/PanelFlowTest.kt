package com.ralvovio.presentation

import android.app.Application
import android.os.Looper
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.stubs.panel.PanelServer
import com.ralvovio.utils.secret.SecretHelper
import org.junit.Assert.assertEquals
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
 * The remote config rules the screens rest on (the screens' own tests in com.ralvovio.demo drive the jobs), against
 * the panel stand-in (started once, on a free port; -Dpanel.host points the app at it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PanelFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // as BaseApplication.onCreate
        AppKeeper.init(app)
        SecretHelper.init(app)
        MkvPreferenceDataStore.init(app)
        server
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no reply in time", done())
    }

    @Test
    fun remoteConfigStored() {
        // SplashActivity's chain
        var host: String? = null
        RemoteConfigManager.chooseRemoteHost().flatMap { RemoteConfigManager.requestConfig() }
            .flatMap { RemoteConfigManager.chooseHost() }.subscribe({ host = it }, { throw it })
        idleUntil { host != null }
        assertEquals(base, host)
        assertEquals(listOf(base), RemoteConfigManager.getHostList())
    }

    /** SplashActivity's chain with the served "hosts" set to [hosts]; the host it chose. */
    private fun chain(hosts: Any?): String {
        server.config()["hosts"] = hosts
        var host: String? = null
        RemoteConfigManager.chooseRemoteHost().flatMap { RemoteConfigManager.requestConfig() }
            .flatMap { RemoteConfigManager.chooseHost() }.subscribe({ host = it }, { throw it })
        idleUntil { host != null }
        return host!!
    }

    @Test
    fun unreachableFirstHostIsSkipped() {
        val hosts = server.config()["hosts"]
        try {
            assertEquals(base, chain(listOf("http://127.0.0.1:1/", "{base}/")))
        } finally { chain(hosts) }
    }

    @Test
    fun sameRemoteHostKeepsSystemConfig() {
        val hosts = server.config()["hosts"]
        SystemConfigManager.instance.hostRetry()
        // the shared instance's store stays in the files folder of the test that first used it
        val store = SystemConfigManager::class.java.getDeclaredField("dataStore")
            .apply { isAccessible = true }.get(SystemConfigManager.instance) as MkvPreferenceDataStore
        try {
            chain(listOf(base.replace("127.0.0.1", "localhost"))) // the main site under another name
            store.putString("hostRetry", "3")
            RemoteConfigManager.chooseRemoteHost().toBlocking().first()
            assertEquals(3, SystemConfigManager.instance.hostRetry())
        } finally { chain(hosts); store.clear() }
    }

    @Test
    fun shortAdConfigGivesDefaultPrepareCount() {
        MkvPreferenceDataStore("_system_config").putString("adsNativeLines", "1,unit")
        assertEquals(1, SystemConfigManager().adsPrepareCount(SystemConfigManager.Companion.Ads.NativeLines))
    }

    companion object {
        val server: PanelServer by lazy {
            PanelServer.start(0, Paths.get("stubs/panel/seed.json")).also { System.setProperty("panel.host", it.baseUrl() + "/") }
        }
        val base get() = server.baseUrl() + "/"
    }
}

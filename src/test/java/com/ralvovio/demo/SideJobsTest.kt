package com.ralvovio.demo

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.State
import com.ralvovio.demo.ui.LineListActivity
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.utils.CrashHandler
import com.ralvovio.demo.utils.CrispManager
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R
import im.crisp.client.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Ads, crash log, update prompt and chat: the side jobs, run from the screens and the application that start them. */
@RunWith(RobolectricTestRunner::class)
class SideJobsTest {
    companion object {
        /** The handler a fresh process has before BaseApplication installs CrashHandler; it records what it gets. */
        val crashes = mutableListOf<Throwable>()
        private val previous = Thread.UncaughtExceptionHandler { _, e -> crashes += e; e.printStackTrace() }

        @BeforeClass @JvmStatic fun panel() {
            Screens.panel
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /** The next test's application starts as in a new process: signed out, not connected, the system's crash handler. */
    @After fun newProcess() {
        Screens.close()
        UserControl.getInstance().logout()
        val keeper = Class.forName("com.ralvovio.connect.ConnectKeeper")   // internal to the app: its in-memory state
        keeper.getMethod("setState", State::class.java).invoke(keeper.getField("INSTANCE").get(null), State.Idle)
        keeper.getMethod("setConnectedCount", Int::class.java).invoke(keeper.getField("INSTANCE").get(null), 0)
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }

    private fun signIn(email: String, password: String): MainDrawerActivity {
        val signIn = Screens.launch()
        signIn.findViewById<TextView>(R.id.inputUsername).text = email
        signIn.findViewById<TextView>(R.id.inputPassword).text = password
        signIn.findViewById<View>(R.id.btnSubmit).performClick()
        return Screens.next(signIn) as MainDrawerActivity
    }

    /** Runs the main looper for [seconds] while background requests finish. */
    private fun settle(seconds: Int) = repeat(seconds * 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }

    /** Opens the line list from the connect page. */
    private fun lineList(main: Activity): Activity {
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.layoutConnectLine).performClick()
        return Screens.next(main).also { assertEquals(LineListActivity::class.java, it.javaClass) }
    }

    private fun updateDialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && shadowOf(it).title == "1.0.1" }

    /** Non-VIP: every ad path runs to its end against the no-fill stand-in, and the screens go on working. */
    @Test
    fun adsRunToTheirEndWithoutFill() {
        System.setProperty("probe.host", "127.0.0.1:${Screens.panel.port()}")
        val main = signIn("bob@example.com", "bob12345")          // the splash went on though its ad reported no fill
        assertTrue(logged("loadSplash err") > 0)
        Screens.idle { ConnectManagerProxy.getLine() != null }
        main.getNavigateHeaderView<View>(R.id.btnCheckin)!!.performClick()
        ShadowVpnService.setPrepareResult(null)                  // VPN consent given earlier
        main.findViewById<View>(R.id.btnConnect).performClick()  // first connection: native ad and interstitial with retries
        Screens.idle(60) { logged("displayCheckInAd 9") > 0 && logged("nativeAuth error") > 0 }
        assertTrue(logged("prepareConnected--- connected == 1 and try to display") == 1)
        assertTrue(logged("loadInterstitialAd error") >= 6)

        val lines = lineList(main)
        val errors = logged("nativeAuth error")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))  // the list's native ad starts after its 30 s countdown
        Screens.idle(60) { logged("nativeAuth error") > errors }
        assertEquals(View.GONE, lines.findViewById<View>(R.id.layoutAds).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutAds).visibility)
        assertTrue(Screens.describe(lines), Screens.describe(lines).contains("HK 01 Local"))
    }

    /** VIP (known once signed in): the gates keep the connect page, connecting, the line list and check-in from loading any ad. */
    @Test
    fun vipLoadsNoAds() {
        val first = signIn("alice@example.com", "alice123")
        Screens.idle { UserControl.getInstance().isVip() && ConnectManagerProxy.getLine() != null }
        val before = ShadowLog.getLogs().size
        val main = Screens.start(Intent(first, MainDrawerActivity::class.java)) as MainDrawerActivity
        main.getNavigateHeaderView<View>(R.id.btnCheckin)!!.performClick()
        ShadowVpnService.setPrepareResult(null)                  // VPN consent given earlier
        main.findViewById<View>(R.id.btnConnect).performClick()
        lineList(main)
        settle(3)
        val logs = ShadowLog.getLogs().drop(before).map { it.msg }
        for (text in listOf("loadNativeAd", "loadInterstitialAd", "nativeAuth start", "nativeAuth resume", "prepareConnected", "displayCheckInAd"))
            assertTrue(text, logs.none { it.contains(text) })
    }

    @Test
    fun crashLogWrittenAndHandedOn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        val crash = IllegalStateException("boom")
        val main = Thread.currentThread()
        main.uncaughtExceptionHandler.uncaughtException(main, crash)   // as the VM hands on an uncaught exception
        assertSame(crash, crashes.last())
        val log = app.cacheDir.listFiles { f -> f.name.startsWith("crash-") && f.name.endsWith(".log") }!!.single().readText()
        for (field in listOf("versionName=1.0\n", "versionCode=1\n", "MODEL=", "MANUFACTURER=", "IllegalStateException: boom"))
            assertTrue(field, log.contains(field))
    }

    @Test
    fun updateDialogDownloadsNewerVersion() {
        val main = signIn("bob@example.com", "bob12345")
        Screens.idle { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals("Stand-in release notes.", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        Screens.idle { shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { install = it } != null }
        assertEquals("com.ralvovio.demo.fileProvider", install!!.data!!.authority)
        assertEquals(1, main.cacheDir.listFiles { f -> f.name.startsWith("Whales.1.0.1.") && f.name.endsWith(".apk") }!!.size)
    }

    /** ConfigManager: the main screen prompts once a day. */
    @Test
    fun updatePromptOncePerDayOnMainScreen() {
        val first = signIn("bob@example.com", "bob12345")
        Screens.idle { updateDialog() != null }
        updateDialog()!!.dismiss()
        Screens.start(Intent(first, MainDrawerActivity::class.java))
        settle(5)
        assertNull(updateDialog())
    }

    @Test
    fun chatButtonOpensChatWithRemoteKey() {
        val main = signIn("bob@example.com", "bob12345")
        val fab = main.findViewById<View>(R.id.floating)
        assertEquals(View.VISIBLE, fab.visibility)
        while (shadowOf(main).nextStartedActivity != null) Unit
        fab.performClick()
        val chat = Screens.next(main)
        assertEquals(ChatActivity::class.java, chat.javaClass)
        assertTrue(Screens.describe(chat), Screens.describe(chat).contains("Crisp website key stand-in-chat-key."))
    }

    /** A screen no longer attached has no context to open the chat from: nothing starts. */
    @Test
    fun chatWithoutContextStartsNothing() {
        CrispManager.start(null)
    }

    @Test
    fun chatButtonHiddenWithoutKey() {
        val config = Screens.panel.config()
        val key = config.put("crisp", "")
        try {
            val main = signIn("bob@example.com", "bob12345")
            Screens.idle { !RemoteConfigManager.crispEnable() }   // the config refresh may land after the screen was built
            val again = Screens.start(Intent(main, MainDrawerActivity::class.java))
            assertEquals(View.GONE, again.findViewById<View>(R.id.floating).visibility)
        } finally {
            config["crisp"] = key
        }
    }
}

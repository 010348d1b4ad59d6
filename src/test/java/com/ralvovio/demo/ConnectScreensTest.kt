/*
 * Robolectric tests for the connect page, the lines list, settings and per-app proxy, driven
 * through their screens against `Screens.panel`. `signIn()` runs the launcher's splash, signs
 * alice in and keeps the main screen as an `ActivityController`, so that tests can pause, stop and
 * resume it. Most tests must call `signIn()` first, because `main` and `page` depend on it.
 * Connecting goes through `pressConnect`, which answers the VPN consent request, and `runEngine`,
 * which builds the engine service that the app asked to start. `tearDown` disconnects and closes
 * the screens, so each test starts idle.
 */
package com.ralvovio.demo

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.service.V2RayVpnService
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Line
import com.ralvovio.connect.Route
import com.ralvovio.connect.State
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.SettingActivity
import com.ralvovio.demo.ui.SignInActivity
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.ui.R
import com.ralvovio.utils.ConfigImpl
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Lines, connect/disconnect, settings and per-app proxy, driven from their screens against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectScreensTest {
    companion object {
        /**
         * The first word of a line's name becomes its location; for example, "JP 02 Local" is
         * listed with location "JP".
         */
        @BeforeClass @JvmStatic fun panel() { Screens.panel.config()["line_flag_regex"] = "^(\\w+) " } // "HK 01 Local" is in "HK"
    }

    /**
     * Robolectric's application, used for services, the package manager, strings and intents.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by `signIn()`; any use before it throws `UninitializedPropertyAccessException`.
     */
    private lateinit var main: ActivityController<MainDrawerActivity>
    /**
     * Looks the `fragmentConnect` view up on every access, so assertions always read the page as
     * it is now.
     */
    private val page get() = main.get().supportFragmentManager.findFragmentById(R.id.fragmentConnect)!!.requireView()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    /** The launcher's splash loads the remote config; alice signs in; the connect page picks a line from her subscriptions. */
    private fun signIn() {
        // Starts the launcher activity and takes the intent it starts next without opening it.
        // This lets the splash load the remote config first.
        Screens.nextIntent(Screens.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        val signIn = Screens.start(Intent(app, SignInActivity::class.java)) // the splash may skip it: this JVM signed in before
        signIn.findViewById<TextView>(R.id.inputUsername)!!.text = "alice@example.com"
        signIn.findViewById<TextView>(R.id.inputPassword)!!.text = "alice123"
        signIn.findViewById<View>(R.id.btnSubmit)!!.performClick()
        @Suppress("UNCHECKED_CAST")
        main = Screens.build(Screens.nextIntent(signIn)) as ActivityController<MainDrawerActivity>
        // Waits until lines have arrived and the page shows a current line's name.
        Screens.linesSettle { ConnectManagerProxy.getLines()?.isEmpty() == false && text(page, R.id.textLine).isNotEmpty() }
    }

    @After fun tearDown() {
        // Disconnects and waits for the disconnect, so a later test does not start connected.
        if (ConnectManagerProxy.isConnected()) ConnectManagerProxy.disconnect().also { Screens.idle { !ConnectManagerProxy.isConnected() } }
        Screens.close()
    }

    private fun openLines(): Activity {
        // The row that opens the lines list differs when connected.
        page.findViewById<View>(if (ConnectManagerProxy.isConnected()) R.id.layoutConnectLineOther else R.id.layoutConnectLine).performClick()
        return Screens.next(main.get())
    }

    /**
     * Unwraps the inner `RecyclerView` when the screen uses `PlusDefaultRecyclerView`, and
     * otherwise casts the view itself.
     */
    private fun recycler(a: Activity): RecyclerView = a.findViewById<View>(R.id.recycler).let { (it as? PlusDefaultRecyclerView)?.recycler ?: it as RecyclerView }

    @Suppress("UNCHECKED_CAST")
    private fun <T> items(rv: RecyclerView) = (rv.adapter as AdapterPlus<T>).list

    /**
     * Scrolls first because a row off screen has no view holder; then waits until one is bound at
     * that position.
     */
    private fun row(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos)
        Screens.idle { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun lineRow(list: Activity, name: String, type: Int): View =
        recycler(list).let { rv -> row(rv, items<Line>(rv).indexOfFirst { it.name == name && it.type == type }) }

    /** Runs the v2ray engine service the app starts (Robolectric does not create started services). */
    private fun runEngine() {
        // Drains every started service. Only the engine's intents are built and sent a start
        // command; the others are dropped.
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            if (i.component?.className == V2RayVpnService::class.java.name)
                Robolectric.buildService(V2RayVpnService::class.java, i).create().startCommand(0, 1)
        }
    }

    /** Presses connect and answers the system's VPN consent request; once given, the system does not ask again. */
    private fun pressConnect(consent: Int) {
        // The app asks for VPN consent by starting an activity for a result with request code
        // 10010; the wait keeps that request.
        page.findViewById<View>(R.id.btnConnect).performClick()
        var ask: IntentForResult? = null
        Screens.idle { shadowOf(main.get()).nextStartedActivityForResult?.takeIf { it.requestCode == 10010 }?.also { ask = it } != null }
        // Also takes the next plain started activity, so that later reads of started activities do
        // not return the consent request.
        shadowOf(main.get()).nextStartedActivity
        // A null prepare result makes later connects skip the consent request, as the system does
        // once consent is given.
        if (consent == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(main.get()).receiveResult(ask!!.intent, consent, null)
    }

    /**
     * Runs the engine on each poll, because the service is only started once the app has asked for
     * it; the start image marks the connected state.
     */
    private fun connect() = pressConnect(Activity.RESULT_OK).also { Screens.idle { runEngine(); shown(page, R.id.imageStart) } }

    /** The screen test for lines: listed with name, location and type; a tapped line becomes the page's line. */
    @Test
    fun linesAreListedAndTappedLineBecomesCurrent() {
        signIn()
        val list = openLines()
        Screens.idle { items<Line>(recycler(list)).isNotEmpty() }
        // The panel serves 12 lines for alice.
        assertEquals(12, items<Line>(recycler(list)).size)
        // Names can repeat across types, so a row is picked by both name and type.
        val row = lineRow(list, "JP 02 Local", 3)
        assertEquals(listOf("JP 02 Local", "JP"), listOf(text(row, R.id.textName), text(row, R.id.textLocation)))
        assertEquals(R.drawable.draw_vector_line_v2, shadowOf(row.findViewById<android.widget.ImageView>(R.id.imageType).drawable).createdFromResId)
        // Tapping a row finishes the list and makes that line the page's current line, type
        // included.
        row.performClick()
        assertTrue(list.isFinishing)
        Screens.idle { text(page, R.id.textLine) == "JP 02 Local" }
        assertEquals(3, ConnectManagerProxy.getLine()!!.type)
    }

    /** Ping and speed from the menu: a time for the line at the stand-in's own port, a failure (-1) for a closed port. */
    @Test
    fun pingAndSpeedShowTimeOrFailure() {
        signIn()
        val list = openLines()
        // Ping and speed are checked the same way, each writing into its own text view in the
        // rows.
        for ((action, textId) in listOf(R.id.actionPing to R.id.textPing, R.id.actionSpeed to R.id.textSpeed)) {
            shadowOf(list).clickMenuItem(action)
            // Reads a row's result text, or "" while the view is hidden.
            val shows = { name: String -> lineRow(list, name, 1).let { if (shown(it, textId)) text(it, textId) else "" } }
            Screens.idle { shows("SG 04 Self").isNotEmpty() && shows("HK 01 Local").isNotEmpty() }
            // The line at the panel's own port answers with a time such as "35ms"; the one at a
            // closed port shows "-1ms".
            assertTrue(shows("SG 04 Self"), shows("SG 04 Self").matches(Regex("\\d+ms")))
            assertEquals("-1ms", shows("HK 01 Local"))
        }
    }

    /** The screen test for connecting: status, timer and notification; measuring is refused while connected; pressing again disconnects. */
    @Test
    fun connectShowsConnectedAndPressingAgainDisconnects() {
        signIn()
        lineRow(openLines(), "SG 04 Self", 3).performClick()
        Screens.idle { text(page, R.id.textLine) == "SG 04 Self" }
        connect()
        assertTrue(ConnectManagerProxy.isConnected())
        assertFalse(shown(page, R.id.textStart))
        // The timer is running, between one and nine seconds, and a notification names the
        // connected line.
        Screens.idle { text(page, R.id.textConnectTime).matches(Regex("00:00:0[1-9]")) }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Connected: SG 04 Self" })

        val list = openLines()
        // Measuring while connected is refused with a toast and leaves every line's ping state at
        // `None`.
        shadowOf(list).clickMenuItem(R.id.actionPing)
        Screens.idle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connect_line_delay_connected) }
        assertTrue(items<Line>(recycler(list)).all { it.pingState == Line.Companion.State.None })
        list.finish()

        // Pressing connect again disconnects. The start text and line row come back, and the timer
        // text is empty.
        page.findViewById<View>(R.id.btnConnect).performClick()
        Screens.idle { !shown(page, R.id.imageStart) }
        assertFalse(ConnectManagerProxy.isConnected())
        assertEquals(listOf(true, true, ""), listOf(shown(page, R.id.textStart), shown(page, R.id.layoutConnectLine), text(page, R.id.textConnectTime)))
    }

    /** A connect attempt the engine fails to start ends the connecting shimmer. */
    @Test
    fun failedAttemptStopsTheShimmer() {
        signIn()
        lineRow(openLines(), "SG 04 Self", 3).performClick()
        pressConnect(Activity.RESULT_OK)
        // A non-null tag on the start text marks that the connecting shimmer is running.
        Screens.idle { page.findViewById<View>(R.id.textStart).tag != null }
        com.belvetec.ang.util.MessageUtil.sendMsg2UI(app, 32, "") // the engine's start failure
        // Passes only if the start failure clears that tag.
        Screens.idle(5) { page.findViewById<View>(R.id.textStart).tag == null } // times out while it shimmers on
    }

    /** Connected while the screen is stopped: the timer starts only once the screen is back. */
    @Test
    fun connectedWhileStoppedTimesOnlyOnReturn() {
        signIn()
        lineRow(openLines(), "SG 04 Self", 3).performClick()
        pressConnect(Activity.RESULT_OK)
        // Stops the screen before the engine comes up, so the connect completes while the page is
        // not visible.
        main.pause().stop()
        Screens.idle { runEngine(); ConnectManagerProxy.isConnected() }
        // Lets more than 2500 of connected time pass while the timer text stays at "00:00:00".
        Screens.idle { ConnectManagerProxy.connectedTime() > 2500 }
        assertEquals("00:00:00", text(page, R.id.textConnectTime))
        // Once the screen is restarted and resumed, the timer reflects the time already connected.
        main.restart().resume()
        Screens.idle { text(page, R.id.textConnectTime).matches(Regex("00:00:0[1-9]")) }
    }

    /** No line: the "not ready" message and no VPN request. Consent refused: no engine is started and the state stays idle. */
    @Test
    fun connectIsRefusedWithoutLineOrConsent() {
        signIn()
        val line = ConnectManagerProxy.getLine()
        // Clears the line; pressing connect must then show `connect_error_unready` on the screen
        // and start no consent request.
        ConnectManagerProxy.setLine(null) // as after sign-out
        page.findViewById<View>(R.id.btnConnect).performClick()
        Screens.idle { Screens.describe(main.get()).contains(app.getString(R.string.connect_error_unready)) }
        // Drains every for-result request and checks that none carries request code 10010.
        assertTrue(generateSequence { shadowOf(main.get()).nextStartedActivityForResult }.none { it.requestCode == 10010 })

        ConnectManagerProxy.setLine(line)
        // Empties the started-service list, so the check below only sees services started by this
        // press.
        while (shadowOf(app).nextStartedService != null) Unit
        pressConnect(Activity.RESULT_CANCELED)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        // Reads the `State` of the Kotlin object by reflection through its `INSTANCE` field; a
        // refused consent must leave it `Idle`.
        val keeper = Class.forName("com.ralvovio.connect.ConnectKeeper")   // internal to the app: its in-memory state
        assertEquals(State.Idle, keeper.getMethod("getState").invoke(keeper.getField("INSTANCE").get(null)))
    }

    /**
     * The settings screen keeps a platform `PreferenceFragment` under the tag "settings".
     */
    private fun settings(a: Activity) = (a.fragmentManager.findFragmentByTag("settings") as PreferenceFragment)

    private fun clickPref(a: Activity, key: String) {
        val lv = settings(a).view!!.findViewById<ListView>(android.R.id.list)
        val pref = settings(a).findPreference(key)
        // Finds the list position whose adapter item is that same preference object and clicks it
        // there. `first` throws if the preference is not listed.
        lv.performItemClick(null, (0 until lv.adapter.count).first { lv.adapter.getItem(it) === pref }, 0)
    }

    private fun openSettings(): Activity {
        // The settings entry is in the drawer header, not in the menu.
        main.get().getNavigateHeaderView<View>(R.id.actionSetting)!!.performClick()
        return Screens.next(main.get())
    }

    /** The screen test for settings: routing mode, IPv6 and UDP are kept; back on the page, connected, a restart is offered and applies them. */
    @Test
    fun settingsAreKeptAndConnectPageOffersRestart() {
        signIn()
        lineRow(openLines(), "SG 04 Self", 3).performClick()
        connect()
        val s = openSettings()
        clickPref(s, "pref_routing_mode")
        // Clicking the routing preference opens its list dialog.
        val routes = (settings(s).findPreference("pref_routing_mode") as ListPreference).dialog as android.app.AlertDialog
        shadowOf(Looper.getMainLooper()).idle() // the dialog shows (its item click dismisses through its window)
        // Item 2 stores the value "2", which the connect code reads as `Route.BYPASS_CHN`; the
        // route is taken once the dialog's dismissal runs.
        shadowOf(routes).clickOnItem(2)
        Screens.idle(3) { ConnectManagerProxy.route == Route.BYPASS_CHN } // taken when the dialog's dismissal runs
        clickPref(s, "pref_forward_ipv6")
        clickPref(s, "pref_forward_udp")
        s.finish()
        // A new settings screen is opened to show that the choices were saved, not just shown.
        val again = Screens.start(Intent(app, SettingActivity::class.java))
        val f = settings(again)
        assertEquals("2", (f.findPreference("pref_routing_mode") as ListPreference).value)
        assertTrue(listOf("pref_forward_ipv6", "pref_forward_udp").all { (f.findPreference(it) as CheckBoxPreference).isChecked })
        assertEquals(Route.BYPASS_CHN, ConnectManagerProxy.route)
        again.finish()

        // Resuming the connected page after the settings changed offers a restart dialog.
        main.pause().resume()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
        assertEquals(app.getString(R.string.connect_config_changed_dialog_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming restarts the connection: the engine runs again with routing "2" and IPv6
        // forwarding saved in `ConfigImpl`.
        Screens.idle { runEngine(); ConfigImpl.getInstance().getPrefString("pref_routing_mode", "") == "2" && shown(page, R.id.imageStart) }
        assertTrue(ConfigImpl.getInstance().getPrefBoolean("pref_forward_ipv6", false))
    }

    /** The version entry: the stand-in's 1.0.1 (code 101) is offered to an older install; an install at 101 is told it is the newest. */
    @Test
    fun versionEntryOffersUpdateOrSaysNewest() {
        Screens.launch()
        val s = Screens.start(Intent(app, SettingActivity::class.java))
        // Sets the installed version code directly in the shadow package manager. At 101 the app
        // says it is the newest; at 1 it shows the update dialog with the release notes.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.versionCode = 101
        clickPref(s, "pref_version")
        Screens.idle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.version_newest) }
        installed.versionCode = 1
        clickPref(s, "pref_version")
        Screens.idle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Stand-in release notes.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    /**
     * Registers a package with a label and the given requested permissions, so the per-app list
     * has known apps to show.
     */
    private fun install(pkg: String, label: String, vararg permissions: String) = shadowOf(app.packageManager).installPackage(PackageInfo()
        .apply { packageName = pkg; requestedPermissions = arrayOf(*permissions); applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })

    /** The screen test for per-app proxy: apps listed, search filters, tap marks, switch on/off; the choice reaches the engine on the next connect. */
    @Test
    fun perAppProxyChoiceReachesTheEngine() {
        install("org.example.browser", "Browser", "android.permission.INTERNET")
        install("org.example.notes", "Notes", "android.permission.INTERNET")
        install("org.example.offline", "Offline")
        signIn()
        lineRow(openLines(), "SG 04 Self", 3).performClick()
        val s = openSettings()
        clickPref(s, "pref_per_app_proxy")
        val p = Screens.next(s)
        val rv = recycler(p)
        // Three packages are installed, and only the two that request INTERNET are expected in the
        // list.
        Screens.idle { items<Any>(rv).size == 2 }
        assertEquals(listOf("Browser", "Notes"), (0..1).map { text(row(rv, it), R.id.textName) })
        // Rows are disabled while the per-app switch is off.
        assertFalse(row(rv, 0).isEnabled)

        // The query "Bro" leaves only Browser in the list.
        p.findViewById<SearchView>(R.id.search).setQuery("Bro", false)
        Screens.idle { items<Any>(rv).size == 1 }
        val switch = p.findViewById<CompoundButton>(R.id.switchProxy)
        // The switch is turned on before the tap, so the tap marks the app and its package name
        // reaches `proxyAppList`.
        switch.performClick()
        row(rv, 0).performClick()
        Screens.idle { ConnectManagerProxy.proxyAppList.lines().contains("org.example.browser") }
        assertTrue(row(rv, 0).findViewById<CompoundButton>(R.id.switchEnable).isChecked)
        // Turning the switch off unchecks the row and sets `proxyApp` to false.
        switch.performClick()
        Screens.idle { !row(rv, 0).findViewById<CompoundButton>(R.id.switchEnable).isChecked }
        assertFalse(ConnectManagerProxy.proxyApp)
        // The switch is turned on again, so the next connect uses the saved choice.
        switch.performClick()
        p.finish(); s.finish()

        connect()
        val v2 = ConfigImpl.getInstance()
        assertTrue(v2.getPrefBoolean("pref_per_app_proxy", false))
        // The set the engine receives holds the chosen app and also the app's own package.
        assertEquals(setOf("org.example.browser", app.packageName), v2.getPrefStringSet("pref_per_app_proxy_set", null))
    }
}

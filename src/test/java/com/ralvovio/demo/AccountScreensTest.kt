/*
 * Robolectric tests that drive the account screens the way a person would, against the
 * `Screens.panel` server whose `config()` map each test may change. `Screens.launch()` opens the
 * first screen after the splash. The small extension helpers type into fields and click views, and
 * `Screens.next` takes the activity that a screen started, so each test reads as a chain of
 * screens. The tests share two pieces of state: the `UserControl` singleton's login and the panel
 * config. `@After` clears the first, and `withConfig` restores the second. The companion reads
 * `Screens.panel` before any test so that the panel exists when the first screen asks it for
 * anything.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.navigation.NavigationView
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Line
import com.ralvovio.demo.ui.ForgetActivity
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.MainMineFragment
import com.ralvovio.demo.ui.MainNewActivity
import com.ralvovio.demo.ui.SignInActivity
import com.ralvovio.demo.ui.SignUpActivity
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserSignInViewModel
import com.ralvovio.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import com.ralvovio.presentation.R as PR

/** The account screens as a person uses them: sign-in, sign-up, password reset, the drawer's account panel. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Reads `Screens.panel` once before the class's tests, so whatever its getter sets up exists
     * before the first launch.
     */
    companion object {
        @BeforeClass @JvmStatic fun panel() { Screens.panel }
    }

    /**
     * Closes the test's screens and then logs the shared `UserControl` singleton out, so the next
     * test starts signed out whatever this one left behind.
     */
    @After fun signOut() {
        Screens.close()
        UserControl.getInstance().logout()
    }

    /**
     * A getter, not a stored value: each use re-reads `Screens.panel`.
     */
    private val server get() = Screens.panel
    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.type(id: Int, s: String) { text(id).text = s }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The `!!` turns a missing header view into a `NullPointerException`, failing the test at the
     * lookup rather than at a later assertion.
     */
    private fun MainDrawerActivity.header(id: Int) = getNavigateHeaderView<TextView>(id)!!
    /**
     * Looks the item up in the `leftNavigate` drawer's menu; `findItem` returns null for an id the
     * menu lacks.
     */
    private fun MainDrawerActivity.item(id: Int) = findViewById<NavigationView>(R.id.leftNavigate).menu.findItem(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Polls the latest toast's text, so a toast that shows after a background request still
     * counts.
     */
    private fun toastShows(s: String) = shows(s) { toast() }
    /** Waits until [actual] reads [expected]; a timeout tells what it read instead. */
    private fun shows(expected: String, actual: () -> CharSequence?) =
        try { Screens.idle { actual()?.toString() == expected } } catch (e: AssertionError) { assertEquals(expected, actual()?.toString()) }
    /** The served remote config with [changes], fetched as the splash does; the old values are fetched back after [block]. */
    private fun withConfig(vararg changes: Pair<String, Any>, block: () -> Unit) {
        // Keeps each key's current value before the change; a key the config lacks is kept as null
        // and written back as null afterwards.
        val old = changes.map { it.first to server.config()[it.first] }
        // Writes the pairs into the served config, then runs the splash's chain:
        // `chooseRemoteHost`, then `requestConfig`, then `chooseHost`. The app therefore holds the
        // new values only after the whole chain has succeeded.
        fun fetch(kv: List<Pair<String, Any?>>) {
            kv.forEach { (k, v) -> server.config()[k] = v }
            var done = false
            // `done` is set only in the success callback; an error is rethrown from the error
            // callback, and the wait below does not end on it.
            RemoteConfigManager.chooseRemoteHost().flatMap { RemoteConfigManager.requestConfig() }
                .flatMap { RemoteConfigManager.chooseHost() }.subscribe({ done = true }, { throw it })
            Screens.idle { done }
        }
        // The `finally` fetches the old values back even when `block` fails, so later tests see
        // the config unchanged.
        try { fetch(changes.toList()); block() } finally { fetch(old) }
    }
    /**
     * Counts every dialog shown so far whose content starts with "Welcome". `getShownDialogs`
     * keeps dismissed dialogs too, so the count is a running total of notice showings, not of open
     * dialogs.
     */
    private fun notices() = ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.textContent)?.text?.startsWith("Welcome") == true }

    /** Lets background requests finish for a few seconds. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

    /**
     * Types the credentials on the launched sign-in screen and submits. The cast fails with
     * `ClassCastException` if the screen that follows is not the drawer main screen.
     */
    private fun signIn(email: String, password: String): MainDrawerActivity {
        val signIn = Screens.launch()
        signIn.type(R.id.inputUsername, email)
        signIn.type(R.id.inputPassword, password)
        signIn.click(R.id.btnSubmit)
        return Screens.next(signIn) as MainDrawerActivity
    }

    /**
     * With `loginless` set to 1, the launch goes straight to the main screen. Every line then has
     * a type above `_TYPE_LOGINLESS`, the user header is gone and the exit item is hidden.
     */
    @Test
    fun loginlessOpensMainWithFreeLines() {
        withConfig("loginless" to 1) {
            val main = Screens.launch() as MainDrawerActivity
            Screens.idle { main.text(R.id.textLine).text.isNotEmpty() }
            assertTrue(ConnectManagerProxy.getLines()!!.all { it.type > Line._TYPE_LOGINLESS })
            assertEquals(View.GONE, main.getNavigateHeaderView<View>(R.id.layoutUser)!!.visibility)
            assertFalse(main.item(R.id.actionExit).isVisible)
        }
    }

    @Test
    fun signInRefusesEmptyEmailAndWrongPassword() {
        // The first submit has a password but no email, so the screen's own check must toast
        // `error_input_email`.
        val signIn = Screens.launch()
        signIn.type(R.id.inputPassword, "alice123")
        signIn.click(R.id.btnSubmit)
        toastShows(signIn.getString(PR.string.error_input_email))
        // The second submit reaches the server, and its error text is shown as the toast.
        signIn.type(R.id.inputUsername, "alice@example.com")
        signIn.type(R.id.inputPassword, "wrong")
        signIn.click(R.id.btnSubmit)
        toastShows("wrong e-mail or password")
        // Neither refusal may start another screen or leave the singleton signed in.
        assertNull(shadowOf(signIn).nextStartedActivity)
        assertFalse(UserControl.getInstance().isLogin())
    }

    @Test
    fun closingCaptchaEndsLoading() {
        // `captcha_login` set to 2 makes the submit show a captcha dialog on top of the loading
        // dialog.
        withConfig("captcha_login" to 2) {
            val signIn = Screens.launch()
            signIn.type(R.id.inputUsername, "alice@example.com")
            signIn.type(R.id.inputPassword, "alice123")
            signIn.click(R.id.btnSubmit)
            // Waits until both the loading dialog and the captcha dialog are showing.
            Screens.idle { ShadowDialog.getShownDialogs().count { it.isShowing } == 2 } // loading, captcha
            // Cancelling the captcha, the latest dialog, must also dismiss the loading dialog; the
            // next wait holds only when no dialog is left showing.
            ShadowDialog.getLatestDialog().cancel()
            Screens.idle { ShadowDialog.getShownDialogs().none { it.isShowing } }
            assertFalse(UserControl.getInstance().isLogin())
        }
    }

    @Test
    fun unreachableSiteWithoutNetworkPostsFailure() {
        // The only host is port 1 on the loopback address, so the sign-in request cannot connect.
        withConfig("hosts" to listOf("http://127.0.0.1:1/")) {
            val signIn = Screens.launch()
            // Clears the active network as well, so the failure path runs with no network at all.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            var failed = false
            // The observer is registered before the submit, so it sees the `Resource.Failure` that
            // the view model posts; the test passes once any failure arrives.
            ViewModelProviders.of(signIn as SignInActivity).get(UserSignInViewModel::class.java)
                .observerData(signIn, Observer { if (it is Resource.Failure) failed = true })
            signIn.type(R.id.inputUsername, "alice@example.com")
            signIn.type(R.id.inputPassword, "alice123")
            signIn.click(R.id.btnSubmit)
            Screens.idle { failed }
        }
    }

    @Test
    fun signUpWithEmailCodeOpensMain() {
        val signIn = Screens.launch()
        shadowOf(signIn).clickMenuItem(R.id.actionSignUp)
        // The sign-up screen is opened from the sign-in screen's menu item.
        val signUp = Screens.next(signIn) as SignUpActivity
        signUp.type(R.id.inputNickname, "dave")
        signUp.type(R.id.inputUsername, "dave@example.com")
        signUp.type(R.id.inputPassword, "dave1234")
        signUp.click(R.id.btnSendCode)
        // Once the code is sent, the button counts down, reading digits followed by "s", for
        // example "59s". It stays disabled while it does so.
        Screens.idle { signUp.text(R.id.btnSendCode).text.matches(Regex("\\d+s")) }
        assertFalse(signUp.text(R.id.btnSendCode).isEnabled)
        // The code is the one the panel last mailed to this address.
        signUp.type(R.id.inputCode, server.lastEmailCode("dave@example.com"))
        signUp.click(R.id.btnSubmit)
        // A successful sign-up finishes the screen and toasts `user_sign_up_success`.
        Screens.idle { signUp.isFinishing }
        assertEquals(signUp.getString(R.string.user_sign_up_success), toast())
        // Hands the sign-up's result code back to the sign-in screen, which then opens the main
        // screen with the new account's nickname in the header.
        shadowOf(signIn).receiveResult(signUp.intent, shadowOf(signUp).resultCode, null)
        val main = Screens.next(signIn) as MainDrawerActivity
        shows("dave") { main.header(R.id.textName).text }
    }

    @Test
    fun forgetRefusesBadEmailAndSendsReset() {
        val signIn = Screens.launch()
        signIn.click(R.id.btnForget)
        // The forget screen is opened from the sign-in screen's `btnForget` button.
        val forget = Screens.next(signIn) as ForgetActivity
        // "bob@" fails the screen's own format check, so no request is sent.
        forget.type(R.id.inputUsername, "bob@")
        forget.click(R.id.btnSubmit)
        toastShows(forget.getString(PR.string.error_email_format))
        // A well-formed but unknown address reaches the server, which refuses it; the screen stays
        // open.
        forget.type(R.id.inputUsername, "nobody@example.com")
        forget.click(R.id.btnSubmit)
        toastShows("this e-mail is not registered")
        assertFalse(forget.isFinishing)
        forget.type(R.id.inputUsername, "bob@example.com")
        forget.click(R.id.btnSubmit)
        // A registered address finishes the screen, and the panel then holds a mailed code for
        // bob.
        Screens.idle { forget.isFinishing }
        assertNotNull(server.lastEmailCode("bob@example.com"))
    }

    @Test
    fun drawerShowsAccountNoticeOnceTogglesNightAndSignsOut() {
        // `notice` mode 3 is set together with a `tg` value; the Telegram menu item is expected to
        // be visible.
        withConfig("notice" to 3, "tg" to "https://t.me/standin") {
            val main = signIn("alice@example.com", "alice123")
            shows("alice") { main.header(R.id.textName).text }
            // Waits until the welcome notice has shown exactly once and the connect code has
            // picked a line.
            Screens.idle { notices() == 1 && ConnectManagerProxy.getLine() != null }
            assertEquals("Email: alice@example.com", main.header(R.id.textEmail).text)
            assertEquals("Level: 1", main.header(R.id.textVip).text)
            assertTrue(main.header(R.id.textVipExpireDate).text.isNotEmpty())
            assertEquals("50.00", main.header(R.id.textMoney).text)
            // The header formats used and total traffic as, for example, "12.50GB / 100.00GB" with
            // two decimals each.
            assertEquals("12.50GB / 100.00GB", main.header(R.id.textTrafficProgress).text)
            assertTrue(main.item(R.id.actionEmail).isVisible && main.item(R.id.actionTelegram).isVisible)

            // an hour later, resuming signs in again with the saved account and keeps the session
            settle()
            // The cookie is kept so that a fresh sign-in can be told apart from the old session.
            val cookie = UserControl.getInstance().getCookieValue()
            // Zeroing `last_sign` in the sign helper makes the resume below treat the last sign-in
            // as old, which makes it sign in again with the saved account.
            UserSignHelper.getInstance().editLongValue("last_sign", 0L)
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
            // A new cookie value shows that the resume actually signed in again.
            Screens.idle { UserControl.getInstance().getCookieValue() != cookie }
            assertTrue(UserControl.getInstance().isLogin())
            settle() // the user info and lines that follow the new session

            // Runs the exit action through the drawer menu, as a tap would; this must finish the
            // main screen, open sign-in, clear the line and sign out.
            main.findViewById<NavigationView>(R.id.leftNavigate).menu.performIdentifierAction(R.id.actionExit, 0)
            val signIn = Screens.next(main)
            assertTrue(signIn is SignInActivity && main.isFinishing)
            assertNull(ConnectManagerProxy.getLine())
            assertFalse(UserControl.getInstance().isLogin())

            // signed in again: notice mode 3 shows a notice id once only
            signIn.click(R.id.btnSubmit) // the saved account is filled in
            // The submit needs no typing because the saved account is already filled in.
            val again = Screens.next(signIn) as MainDrawerActivity
            settle()
            // `notices()` is a running total over both sign-ins, so 1 means the second sign-in
            // showed no notice again.
            assertEquals(1, notices())

            // Clicking the day/night toggle selects it and sets the app-wide default night mode to
            // `MODE_NIGHT_YES`.
            again.getNavigateHeaderView<View>(R.id.actionDayNight)!!.let { it.performClick(); assertTrue(it.isSelected) }
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
    }

    /** The bottom-tab main screen's account page: sign-out and check-in are shown signed in and hidden once signed out. */
    @Test
    fun minePageHidesSignOutAndCheckInOnceSignedOut() {
        val signIn = Screens.launch()
        signIn.type(R.id.inputUsername, "alice@example.com")
        signIn.type(R.id.inputPassword, "alice123")
        signIn.click(R.id.btnSubmit)
        // Takes the intent that the sign-in started without opening it; the test opens the
        // bottom-tab main screen itself instead.
        Screens.nextIntent(signIn)
        val main = Screens.start(Intent(signIn, MainNewActivity::class.java)) as MainNewActivity
        // Looks the page up again on each call. `single()` fails if there is no `MainMineFragment`
        // or more than one.
        val mine = { main.supportFragmentManager.fragments.filterIsInstance<MainMineFragment>().single().requireView() }
        val shown = { id: Int -> mine().findViewById<View>(id).visibility == View.VISIBLE }
        Screens.idle { shown(R.id.btnSignOut) && shown(R.id.layoutTraffic) }
        // Signs out through the singleton directly, not from the page, so the page must react to
        // the login change itself.
        UserControl.getInstance().logout()
        // The traffic layout going hidden marks the point where the page has reacted; sign-out and
        // check-in must be hidden by then.
        Screens.idle { !shown(R.id.layoutTraffic) }
        assertFalse(shown(R.id.btnSignOut) || shown(R.id.btnCheckin))
    }

    @Test
    fun checkInShowsServerMessageOncePerDay() {
        // bob's password is new once the reset test has run
        val main = signIn("bob@example.com", server.lastEmailCode("bob@example.com") ?: "bob12345")
        // bob starts with 1.00GB in total.
        shows("1.00GB") { main.header(R.id.textTrafficTotal).text }
        main.header(R.id.btnCheckin).performClick()
        // The first check-in toasts the server's message and adds 100 MB, so the total reads
        // 1.10GB.
        toastShows("checked in: got 100 MB of traffic")
        shows("1.10GB") { main.header(R.id.textTrafficTotal).text }
        // The second check-in on the same day only gets the server's refusal as a toast.
        main.header(R.id.btnCheckin).performClick()
        toastShows("already checked in today")
    }
}

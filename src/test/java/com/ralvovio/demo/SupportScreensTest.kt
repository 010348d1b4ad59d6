package com.ralvovio.demo

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.SignInActivity
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/** Support screens reached from the signed-in main screen: tickets, password, announcements, share, web pages. */
@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun panel() { Screens.panel }
    }

    private val base get() = Screens.panel.baseUrl()
    private fun shown(a: Activity) = Screens.describe(a)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<TextView>(id).text = text }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun showsSoon(a: Activity, vararg texts: String) =
        try { Screens.idle { texts.all { it in shown(a) } } } catch (e: AssertionError) { throw AssertionError(shown(a)) }
    private fun toastSoon(text: String) =
        try { Screens.idle { toast() == text } } catch (e: AssertionError) { throw AssertionError("toast: ${toast()}") }

    /** A new process would start signed out; this JVM keeps the account from the test before. */
    @After fun signOut() {
        Screens.close()
        UserControl.getInstance().logout()
    }

    private fun signIn(screen: Activity, email: String, password: String): Activity {
        type(screen, R.id.inputUsername, email)
        type(screen, R.id.inputPassword, password)
        click(screen, R.id.btnSubmit)
        return Screens.next(screen)
    }

    private fun main(email: String = "alice@example.com", password: String = "alice123") =
        signIn(Screens.launch(), email, password) as MainDrawerActivity

    private fun MainDrawerActivity.open(id: Int): Activity {
        getNavigateHeaderView<View>(id)!!.performClick()
        return Screens.next(this)
    }

    @Test
    fun ticketCreateListReplyClose() {
        val main = main()
        main.getNavigateHeaderView<View>(R.id.layoutTicket)!!.performClick()
        val listScreen = Screens.build(Screens.nextIntent(main)) // kept: the screen is left and come back to
        val list = listScreen.get()
        shadowOf(list).clickMenuItem(R.id.actionCreate)
        val create = Screens.next(list)
        click(create, R.id.btnConfirm)
        toastSoon("title and content are required")
        type(create, R.id.inputTitle, "No lines")
        type(create, R.id.inputContent, "The list is empty.")
        click(create, R.id.btnConfirm)
        Screens.idle { create.isFinishing }

        listScreen.pause().stop().restart().resume()
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        showsSoon(list, "No lines")
        val row = Regex("#\\d+ - No lines").find(shown(list))!!.value
        assertTrue(shown(list), "\n  $today" in shown(list) && "\n  Open" in shown(list))

        click(list, R.id.btnView)
        val ticket = Screens.next(list)
        showsSoon(ticket, "The list is empty.")
        assertTrue(shown(ticket), row in shown(ticket) && "\n  $today" in shown(ticket))
        click(ticket, R.id.btnReply)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.input).text = "Still empty."
        dialog.findViewById<View>(R.id.btnSend).performClick()
        showsSoon(ticket, "Still empty.")
        assertFalse(dialog.isShowing)

        click(ticket, R.id.btnClose)
        showsSoon(ticket, "\n  Closed")
        assertFalse(ticket.findViewById<View>(R.id.btnReply).isShown || ticket.findViewById<View>(R.id.btnClose).isShown)

        // back on the list, the server's state shows and the row's close button is gone
        listScreen.pause().stop().restart().resume()
        showsSoon(list, "\n  Closed")
        assertFalse(list.findViewById<View>(R.id.btnClose).isShown)
    }

    @Test
    fun passwordChangeSignsOutAndNewPasswordSignsIn() {
        val screen = main("bob@example.com", "bob12345").open(R.id.layoutPassword)
        type(screen, R.id.inputUsername, "not-bobs")
        type(screen, R.id.inputPassword, "bob67890")
        click(screen, R.id.btnSubmit)
        toastSoon("old password is wrong")
        assertFalse(screen.isFinishing)

        type(screen, R.id.inputUsername, "bob12345")
        click(screen, R.id.btnSubmit)
        Screens.idle { screen.isFinishing }
        assertEquals(screen.getString(R.string.success_upload_password), toast())
        assertFalse(UserControl.getInstance().isLogin())
        val signIn = Screens.next(screen)
        // the main screen behind heard the sign-out too and opened a sign-in screen of its own; it is not the one used
        shadowOf(signIn).clearNextStartedActivities()
        assertEquals(SignInActivity::class.java, signIn.javaClass)
        assertEquals(MainDrawerActivity::class.java, signIn(signIn, "bob@example.com", "bob67890").javaClass)
    }

    @Test
    fun announcementsListTheNotices() {
        val main = main()
        click(main, R.id.btnNotification)
        val notices = Screens.next(main)
        showsSoon(notices, "Welcome. This panel is a local stand-in.", "2024-01-01 10:00:00")
    }

    @Test
    fun shareShowsTheQrCodeOfTheShareLink() {
        val main = main()
        Screens.idle { !ConfigManager.getInstance().version.url.isNullOrEmpty() }
        val share = main.open(R.id.actionShare)
        val bitmap = (share.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("$base/download/app.apk", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun webPagesCarryTheSessionAndThePayPageClosesOnReturn() {
        val main = main()
        val page = "$base/getuserinfo"
        PageRouter.startWebView(main, "Account", page)
        val web = Screens.next(main)
        val view = web.findViewById<WebView>(R.id.plus_content_view)
        assertEquals("Account" to page, web.title.toString() to shadowOf(view).lastLoadedUrl)
        // the cookie the web view sends for the panel page is the live session
        val cookie = CookieManager.getInstance().getCookie(page)
        val body = URL(page).openConnection().apply { setRequestProperty("Cookie", cookie) }.getInputStream().reader().readText()
        assertTrue(body, "alice@example.com" in body)

        // links to panel pages carry the session cookie, others not
        val client = shadowOf(view).webViewClient
        client.shouldOverrideUrlLoading(view, "$base/user/ticket")
        assertEquals("$base/user/ticket", shadowOf(view).lastLoadedUrl)
        assertTrue(shadowOf(view).lastAdditionalHttpHeaders["Cookie"]!!.startsWith("sid="))
        val gateway = base.replace("127.0.0.1", "localhost") + "/pay/1"
        client.shouldOverrideUrlLoading(view, gateway)
        assertEquals(gateway, shadowOf(view).lastLoadedUrl)
        assertFalse(shadowOf(view).lastAdditionalHttpHeaders?.containsKey("Cookie") == true)

        // the pay page (a gateway on another host) closes once it reaches the panel's return URL
        PageRouter.startWebView(main, "Pay", gateway, pay = true)
        val pay = Screens.next(main)
        val payView = pay.findViewById<WebView>(R.id.plus_content_view)
        shadowOf(payView).webViewClient.onPageStarted(payView, gateway, null)
        assertFalse(pay.isFinishing)
        shadowOf(payView).webViewClient.onPageStarted(payView, "$base/user/code/return", null)
        assertTrue(pay.isFinishing)
    }
}

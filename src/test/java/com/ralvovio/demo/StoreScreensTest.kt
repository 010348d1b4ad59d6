package com.ralvovio.demo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralvovio.demo.ui.CheckoutDialog
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.OrderActivity
import com.ralvovio.demo.ui.OrderListActivity
import com.ralvovio.demo.ui.ParentPlusWebActivity
import com.ralvovio.demo.ui.ParentPlusWebPayActivity
import com.ralvovio.demo.ui.PayRechargeActivity
import com.ralvovio.demo.ui.PurchaseDialog
import com.ralvovio.demo.ui.StaffPurchaseDialog
import com.ralvovio.demo.ui.StoreActivity
import com.ralvovio.demo.widget.webview.CustomWebView
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** Store, order page, purchase sheet, checkout, top-up and order history, driven against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StoreScreensTest {
    /**
     * Touching the lazy panel starts the server and sets panel.host before any test's application
     * is created.
     */
    companion object {
        @BeforeClass @JvmStatic fun panel() { Screens.panel }
    }

    /** The sign-in outlives the test's application; each test starts signed out. */
    @After fun signOut() {
        // Screens are closed before the logout, so close's wait for a main screen's lines runs
        // while the user is still signed in.
        Screens.close()
        UserControl.getInstance().logout()
    }

    private fun signIn(email: String, password: String): MainDrawerActivity {
        val signIn = Screens.launch()
        signIn.findViewById<TextView>(R.id.inputUsername).text = email
        signIn.findViewById<TextView>(R.id.inputPassword).text = password
        signIn.findViewById<View>(R.id.btnSubmit).performClick()
        // Waits until the header's money text holds a digit from 1 to 9, so a blank text or "0.00"
        // doesn't count; for bob this is "2.50". A user whose balance is zero would make this wait
        // time out.
        return (Screens.next(signIn) as MainDrawerActivity).also { main ->
            Screens.idle { main.getNavigateHeaderView<TextView>(R.id.textMoney)?.text?.any { it in '1'..'9' } == true }
        }
    }

    /**
     * Clearing the recorded starts first means Screens.next returns the screen this click starts,
     * not one an earlier step started.
     */
    private fun open(from: Activity, button: View?): Activity {
        shadowOf(from).clearNextStartedActivities()
        button!!.performClick()
        return Screens.next(from)
    }

    /**
     * The cast is unchecked: a view with the id but of another class fails only when the caller
     * uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> all(root: View, id: Int): List<T> = buildList {
        fun walk(v: View) {
            if (v.id == id) add(v as T)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    private fun store(main: Activity): Activity = open(main, main.findViewById(R.id.btnVIP)).also { store ->
        Screens.idle { all<TextView>(store.window.decorView, R.id.textName).size == 2 }
    }

    /** The store's buy button on [plan]'s card. */
    private fun order(store: Activity, plan: String): OrderActivity {
        val root = store.window.decorView
        // Since both lists come from the same depth-first walk, the i-th name and the i-th buy
        // button sit on the same card. An unknown plan gives -1 and the lookup below throws.
        val i = all<TextView>(root, R.id.textName).indexOfFirst { it.text == plan }
        return open(store, all<View>(root, R.id.btnPurchase)[i]) as OrderActivity
    }

    private inline fun <reified T : Dialog> dialog(): T {
        // The type must be reified for the is-check; getShownDialogs also keeps dialogs shown
        // earlier, so only showing ones count.
        Screens.idle { ShadowDialog.getShownDialogs().any { it is T && it.isShowing } }
        // Takes the last showing dialog of the type, the most recently shown one.
        return ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }
    }

    /**
     * Matches the latest toast exactly; an earlier toast with the same text doesn't satisfy the
     * wait once a newer one replaced it.
     */
    private fun toast(text: String) = Screens.idle { ShadowToast.getTextOfLatestToast() == text }

    private fun text(view: View) = (view as TextView).text.toString()

    /** [pay] opens the pay web page on a payment of the stand-in. */
    private fun payPage(from: Activity, pay: () -> Unit) {
        // Only the intent is checked: the pay web screen is never built, so no page is loaded.
        shadowOf(from).clearNextStartedActivities()
        pay()
        var next: Intent? = null
        Screens.idle { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        assertEquals(ParentPlusWebPayActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.getStringExtra("url")!!.startsWith(Screens.panel.baseUrl() + "/pay/"))
    }

    /** The web page [url] opens in, from [from]. */
    private fun webPage(from: Activity, url: String): CustomWebView =
        Screens.start(Intent(from, ParentPlusWebActivity::class.java).putExtra("url", url)).findViewById(R.id.plus_content_view)

    /** Signed in, a followed link gets the session cookie on the panel's pages only, not on a site naming the panel in its query. */
    @Test
    fun webPageSendsCookieToPanelOnly() {
        val web = webPage(signIn("bob@example.com", "bob12345"), Screens.panel.baseUrl() + "/user")
        val client = shadowOf(web).webViewClient
        val own = Screens.panel.baseUrl() + "/user/shop"
        // A link on the panel's own pages is loaded with the signed-in session cookie as an extra
        // header.
        client.shouldOverrideUrlLoading(web, own)
        assertEquals(own, shadowOf(web).lastLoadedUrl)
        assertEquals(UserControl.getInstance().getCookieValue(), shadowOf(web).lastAdditionalHttpHeaders!!["Cookie"])
        // The foreign link carries the panel's base URL as text in its query, so a plain substring
        // test on the URL would pass the cookie on; the test expects no Cookie header.
        val foreign = "https://pay.example/return?to=" + Screens.panel.baseUrl() + "/user"
        client.shouldOverrideUrlLoading(web, foreign)
        assertEquals(foreign, shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(web).lastAdditionalHttpHeaders?.get("Cookie"))
    }

    /**
     * A page that fails to load reports one error and no success, though the page-finished callback follows; a
     * failed image on it is no failed load.
     */
    @Test
    fun webPageFailedLoadReportsOneErrorAndNoSuccess() {
        val url = Screens.panel.baseUrl() + "/user"
        val web = webPage(Screens.launch(), url)
        val events = mutableListOf<String>()
        web.setOnLoadingListener(object : CustomWebView.SimpleLoadingListener() {
            override fun onError(error: Int) { events += "error" }
            override fun onSuccess() { events += "success" }
        })
        // A minimal request: with page false it names an image on a host under .invalid and
        // reports that it is not for the main frame.
        fun request(page: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(if (page) url else "http://images.invalid/logo.png")
            override fun isForMainFrame() = page
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // First round: only a subresource fails, so the finished page still counts as one success.
        client.onPageStarted(web, url, null)
        client.onReceivedError(web, request(false), error)
        client.onPageFinished(web, url)
        assertEquals(listOf("success"), events)
        events.clear()
        // Second round: the main frame fails, so the client reports one error and the
        // onPageFinished that follows adds no success.
        client.onPageStarted(web, url, null)
        client.onReceivedError(web, request(true), error)
        client.onPageFinished(web, url)
        assertEquals(listOf("error"), events)
    }

    @Test
    fun storeListsPlansAndBuyOpensOrder() {
        val store = store(signIn("bob@example.com", "bob12345"))
        assertEquals(StoreActivity::class.java, store.javaClass)
        val shown = Screens.describe(store)
        for (line in listOf("Basic Month", "￥10.0 (100 / 30)", "Lv.1", "3", "0Mbps", "Valid: 30", "All lines", "3 devices",
                "Pro Quarter", "￥25.0 (500 / 90)", "Lv.2", "5", "5 devices", "Priority"))
            // Screens.describe indents each text by two spaces, so lines are trimmed and compared
            // whole; "3" can't match inside "3 devices".
            assertTrue("$line in $shown", shown.lines().any { it.trim() == line })
        val order = order(store, "Pro Quarter")
        assertEquals("Pro Quarter", text(order.findViewById(R.id.textName)))
        // The order page formats the price with two decimals, where the store card shows "￥25.0".
        assertEquals("￥25.00", text(order.findViewById(R.id.textAmount)))
    }

    /** Coupons on the order page, then the sheet paying with a balance that covers the amount; the order and VIP follow. */
    @Test
    fun couponsAndBalancePurchaseShowInOrdersAndVip() {
        val order = order(store(signIn("alice@example.com", "alice123")), "Pro Quarter")
        val promo = order.findViewById<TextView>(R.id.inputPromo)
        promo.text = "NOPE"
        order.findViewById<View>(R.id.btnPromo).performClick()
        // An unknown code gives a toast and leaves the discount row hidden.
        toast("invalid coupon")
        assertFalse(order.findViewById<View>(R.id.layoutDiscount).isShown)
        promo.text = "SAVE20"
        order.findViewById<View>(R.id.btnPromo).performClick()
        Screens.idle { order.findViewById<View>(R.id.layoutDiscount).isShown }
        // SAVE20 takes 20% off: 25.00 × 0.2 = 5.00, leaving 20.00.
        assertEquals("-￥5.00", text(order.findViewById(R.id.textDiscount)))
        assertEquals("￥20.00", text(order.findViewById(R.id.textAmount)))

        order.findViewById<View>(R.id.btnPurchase).performClick()
        val sheet = dialog<PurchaseDialog>()
        Screens.idle { sheet.findViewById<View>(R.id.btnBalance).isShown }
        assertEquals("-￥5.00", text(sheet.findViewById(R.id.textPromo)))
        // alice's balance covers the 20.00, so the sheet takes all of it from the balance, leaves
        // ￥0.00 to pay, and hides the pay-type list.
        assertEquals("-￥20.00", text(sheet.findViewById(R.id.textBalance)))
        assertEquals("￥0.00", text(sheet.findViewById(R.id.textAmount)))
        assertFalse(sheet.findViewById<View>(R.id.recycler).isShown)
        sheet.findViewById<View>(R.id.btnBalance).performClick()
        toast(order.getString(R.string.shop_plan_purchase_success))
        // A balance purchase finishes the order screen and closes the sheet once the success toast
        // shows.
        assertTrue(order.isFinishing && !sheet.isShowing)

        // Still signed in, the launcher now goes on to the main screen.
        val main = Screens.launch() as MainDrawerActivity
        Screens.idle { main.getNavigateHeaderView<TextView>(R.id.textVip)?.text == "Level: 2" }
        // After the 20.00 payment the header shows 30.00, and the level matches the Lv.2 of Pro
        // Quarter.
        assertEquals("30.00", text(main.getNavigateHeaderView<TextView>(R.id.textMoney)!!))
        val orders = open(main, main.getNavigateHeaderView(R.id.btnOrder))
        assertEquals(OrderListActivity::class.java, orders.javaClass)
        Screens.idle { "Pro Quarter" in Screens.describe(orders) }
        val row = Screens.describe(orders)
        // The order row shows the paid amount and the date it was made, formatted in the device's
        // time zone.
        assertTrue(row, "￥20.00" in row && SimpleDateFormat("yyyy-MM-dd").format(Date()) in row)
    }

    /** A short balance: the sheet offers the pay types, one opens the QR checkout, and the stand-in answers unpaid. */
    @Test
    fun shortBalanceChecksOutAndStaysUnpaid() {
        val order = order(store(signIn("bob@example.com", "bob12345")), "Basic Month")
        order.findViewById<View>(R.id.btnPurchase).performClick()
        val sheet = dialog<PurchaseDialog>()
        Screens.idle { sheet.findViewById<View>(R.id.textBalance).isShown }
        // bob's 2.50 is taken off the 10.00 plan, leaving 7.50 for a pay type; the balance-only
        // button stays hidden.
        assertEquals("-￥2.50", text(sheet.findViewById(R.id.textBalance)))
        assertEquals("￥7.50", text(sheet.findViewById(R.id.textAmount)))
        assertFalse(sheet.findViewById<View>(R.id.btnBalance).isShown)
        val types = sheet.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(2, types.childCount)
        types.getChildAt(0).performClick()
        val checkout = dialog<CheckoutDialog>()
        // The checkout prints the amount without padding, "￥7.5", unlike the sheet's "￥7.50".
        assertEquals("￥7.5", text(checkout.findViewById(R.id.textMoney)))
        assertTrue(checkout.findViewById<ImageView>(R.id.imageCode).drawable is BitmapDrawable)
        assertTrue(checkout.findViewById<View>(R.id.btnAlipay).isShown)
        checkout.findViewById<View>(R.id.btnConfirm).performClick()
        toast(order.getString(R.string.pay_status_error))
        assertTrue(!checkout.isShowing && sheet.isShowing && !order.isFinishing)
    }

    /** Remote target 5: the staff sheet, which always offers the balance, and a pay type opens the pay web page. */
    @Test
    fun targetFiveUsesStaffSheetAndWebPayPage() {
        // Target 5 makes the order page open the staff sheet instead of PurchaseDialog; finally
        // sets it to 4 so later tests see target 4.
        Screens.panel.config()["target"] = 5
        try {
            val order = order(store(signIn("alice@example.com", "alice123")), "Basic Month")
            order.findViewById<View>(R.id.btnPurchase).performClick()
            val sheet = dialog<StaffPurchaseDialog>()
            assertTrue(sheet.findViewById<View>(R.id.btnBalance).isShown)
            // The staff sheet fills its pay types after it shows, so the test waits for the first
            // row.
            Screens.idle { sheet.findViewById<RecyclerView>(R.id.recycler).childCount > 0 }
            payPage(order) { sheet.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick() }
        } finally {
            Screens.panel.config()["target"] = 4
        }
    }

    /** Top-up from the drawer: an empty amount is refused, an amount and a pay type open the checkout. */
    @Test
    fun topUpRefusesEmptyAmountAndOpensCheckout() {
        val main = signIn("bob@example.com", "bob12345")
        val topUp = open(main, main.getNavigateHeaderView(R.id.btnExcharge))
        assertEquals(PayRechargeActivity::class.java, topUp.javaClass)
        // The top-up screen shows the balance without the currency sign.
        assertEquals("2.50", text(topUp.findViewById(R.id.textBalance)))
        val types = topUp.findViewById<RecyclerView>(R.id.recyclerPayType)
        Screens.idle { types.childCount == 2 }
        // With the amount field empty, a pay type only toasts; no checkout opens.
        types.getChildAt(1).performClick()
        toast("invalid amount")
        assertTrue(ShadowDialog.getShownDialogs().none { it is CheckoutDialog })
        topUp.findViewById<TextView>(R.id.inputMoney).text = "20"
        types.getChildAt(1).performClick()
        val checkout = dialog<CheckoutDialog>()
        // The checkout echoes the typed amount as entered, "￥20".
        assertEquals("￥20", text(checkout.findViewById(R.id.textMoney)))
        assertFalse(checkout.findViewById<View>(R.id.btnAlipay).isShown)
        // swiped fully down, the sheet closes its dialog
        BottomSheetBehavior.from(checkout.findViewById<View>(R.id.design_bottom_sheet)!!).state = BottomSheetBehavior.STATE_HIDDEN
        // Hiding the sheet dismisses the dialog through a callback, so the test waits rather than
        // asserting at once.
        Screens.idle { !checkout.isShowing }
    }

    /** Pay system 7 (both codes 7): an amount under 5 is refused on the screen, a larger one opens the pay web page. */
    @Test
    fun paySystemSevenRefusesSmallTopUpAndOpensWebPage() {
        // The saved map is put back in finally, whatever it held before.
        val saved = Screens.panel.config()["payment_config"]
        Screens.panel.config()["payment_config"] = mapOf("Alipay" to 7, "Wechat" to 7)
        try {
            val main = signIn("bob@example.com", "bob12345")
            val topUp = open(main, main.getNavigateHeaderView(R.id.btnExcharge))
            val types = topUp.findViewById<RecyclerView>(R.id.recyclerPayType)
            Screens.idle { types.childCount == 2 }
            topUp.findViewById<TextView>(R.id.inputMoney).text = "4"
            types.getChildAt(0).performClick()
            // Under pay system 7 the 4 is refused on this screen with its own message, before any
            // checkout or web page.
            toast(topUp.getString(R.string.error_pay_muggle_5))
            assertTrue(ShadowDialog.getShownDialogs().none { it is CheckoutDialog } && shadowOf(topUp).nextStartedActivity == null)
            topUp.findViewById<TextView>(R.id.inputMoney).text = "20"
            // 20 clears the 5 floor, and the same pay type now opens the pay web page.
            payPage(topUp) { types.getChildAt(0).performClick() }
        } finally {
            Screens.panel.config()["payment_config"] = saved
        }
    }
}

/*
 * A purchase dialog that adds a balance-purchase button and pays through PaymentManager. Payment
 * results arrive two ways: the host activity's PayOrderViewModel, observed here, and a VIP
 * snapshot check. The first balance result before any resume records the current VIP class and
 * expiry. Every resume sets the request flag and asks for the balance again. onBalanceRequested
 * then reports success when either value has grown.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.demo.utils.PaymentManager
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayOrderViewModel
import com.ralvovio.ui.R
import java.util.Date

class StaffPurchaseDialog(cont: Context) : BasePurchaseDialog(cont) {
    private var pid: String = ""
    private lateinit var payOrderViewModel: PayOrderViewModel

    init {
        findViewById<Button>(R.id.btnBalance).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text4).visibility = View.GONE
        findViewById<TextView>(R.id.textBalance).visibility = View.GONE
        // The balance button goes straight to a plan purchase instead of a payment request.
        findViewById<Button>(R.id.btnBalance).setOnClickListener {
            requestPurchasePlan()

        }
        // The view model is scoped to the host activity.
        payOrderViewModel =
            ViewModelProviders.of(parentActivity)
                .get(PayOrderViewModel::class.java)
        // Loading is hidden for every emission. Only Success and Failure lead to further action.
        payOrderViewModel.observerData(parentActivity, Observer {
            parentActivity.hideLoading()
            if (it is Resource.Success) {
                onPaySuccess()
            } else if (it is Resource.Failure) {
                parentActivity.showMessage(R.string.pay_status_error)
            }

        })
    }

    override fun onResume() {
        // The flag must be set before requestBalance so the balance result compares against the
        // snapshot rather than replacing it.
        request = true
        requestBalance()
    }

    override fun onDestroy() {
        super.onDestroy()
        payOrderViewModel.destroy()
    }

    override fun requestPayment() {
        super.requestPayment()
        parentActivity.showLoading()
        val editor = PayRequestEditor()
        editor.planId = plan?.id
        editor.promo = promoCode
        editor.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        // A null payType sends an empty payment string.
        editor.payment = payType?.value ?: ""
        editor.price = amount.toString()
        editor.payType = payType
        payRequestViewModel.get(editor)
    }

    override fun requestPurchasePlan() {
        super.requestPurchasePlan()
        parentActivity.showLoading()
        val editor = PurchaseEditor()
        editor.planId = plan?.id
        editor.promo = promoCode
        editor.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        purchaseViewModel.purchase(editor)
    }

    /**
     * Builds the same request as requestPayment, but skips the base class step.
     */
    private fun requestPayOrder() {
        parentActivity.showLoading()
        val editor = PayRequestEditor()
        editor.planId = plan?.id
        editor.promo = promoCode
        editor.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        editor.payment = payType?.value ?: ""
        editor.price = amount.toString()
        editor.payType = payType
        payRequestViewModel.get(editor)
    }

    /**
     * False until the first onResume; decides whether onBalanceRequested takes a snapshot or
     * compares against it.
     */
    private var request: Boolean = false
    private var lastClass: Int = 0
    private var lastClassExpire: Date? = null

    override fun onPayRequested(payment: Payment) {
        super.onPayRequested(payment)
        pid = payment.payId
        // No callback is passed, so this dialog's own success check is the VIP comparison in
        // onBalanceRequested.
        PaymentManager.requestPayment(parentActivity, payment, amount.toString(), callback = null)
    }

    override fun onBalanceRequested() {
        super.onBalanceRequested()
        // Example: the snapshot is class 1 with some expiry. After resume, class 2, or class 1
        // with a later expiry, calls onPaySuccess. Class 1 with the same or an earlier expiry does
        // nothing. A null current expiry counts as not later.
        if (!request) {
            lastClass = UserControl.getInstance().getVip()
            lastClassExpire = UserControl.getInstance().getVipExpireTime()
        } else {
            // A higher VIP class or a later expiry means the purchase went through
            if (UserControl.getInstance().getVip() <= lastClass && UserControl.getInstance().getVipExpireTime()?.after(
                    lastClassExpire
                ) != true
            ) {

            } else {
                onPaySuccess()
            }
        }
    }
}

/*
 * Splits a plan's price between the account balance and an external payment, then buys the plan.
 * updateUi subtracts the balance from amount in place, so later steps see only what is still owed.
 * A remainder goes through requestPayment, onPayRequested and checkout; the balance is then
 * reloaded, and the request flag lets onBalanceRequested finish with requestPurchasePlan.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvovio.demo.utils.PaymentManager
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.ui.R

class PurchaseDialog(cont: Context) : BasePurchaseDialog(cont) {
    /**
     * Set only after checkout, so that just the next balance reload triggers the purchase.
     */
    private var request = false

    override fun updateUi() {
        super.updateUi()
        if (balance <= 0) {
            findViewById<TextView>(R.id.text4).visibility = View.GONE
            findViewById<TextView>(R.id.textBalance).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.text4).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textBalance).visibility = View.VISIBLE
            // the balance pays as much of the amount as it can
            val deduct = if (balance > amount) amount else balance
            // For example, balance 3.0 and amount 10.0 deduct 3.0 and leave 7.0, while balance
            // 12.0 deducts 10.0 and leaves 0.0.
            amount -= deduct
            findViewById<TextView>(R.id.textBalance).text = "-" + UiStyleFormat.formatPrice(deduct)
            // When the balance covers everything, the payment list is hidden and the button buys
            // the plan directly.
            if (amount == 0.0) {
                findViewById<Button>(R.id.btnBalance).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
                findViewById<Button>(R.id.btnBalance).setOnClickListener {
                    requestPurchasePlan()
                }
            }
        }
        findViewById<TextView>(R.id.textAmount).text = UiStyleFormat.formatPrice(amount)
    }

    override fun requestPayment() {
        super.requestPayment()
        parentActivity.showLoading()
        val order = PayRequestEditor().also {
            // Uses the remainder left by updateUi, not the full price.
            it.price = "$amount"
            it.payType = payType
        }
        payRequestViewModel.get(order)
    }

    override fun requestPurchasePlan() {
        super.requestPurchasePlan()
        parentActivity.showLoading()
        val order = PurchaseEditor().also {
            it.planId = plan?.id
            it.promo = promoCode
            it.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        }
        purchaseViewModel.purchase(order)
    }

    override fun onPayRequested(payment: Payment) {
        super.onPayRequested(payment)
        PaymentManager.requestPayment(parentActivity, payment, amount.toString(), callback = object : CheckoutDialog.Callback {
            override fun onCheckout(confirm: Boolean) {
                request = true
                requestBalance()
            }
        })
    }

    override fun onBalanceRequested() {
        super.onBalanceRequested()
        // Clearing the flag first keeps later balance reloads from buying the plan again.
        if (request) {
            request = false
            requestPurchasePlan()
        }
    }
}

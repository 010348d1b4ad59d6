/*
 * Lets the user top up their balance by showing the current balance and a list of pay types, where
 * tapping a type sends a pay request built from the typed amount. A successful request passes the
 * returned payment to PaymentManager, whose checkout callback asks for fresh user info. A
 * successful info reply then redraws the balance from UserControl. Loading is shown when a pay
 * request starts and hidden when its result arrives.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.utils.PaymentManager
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayRequestViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.ui.R

/**
 * Pay recharge activity
 */
class PayRechargeActivity : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
    }

    /**
     * The view lookups below depend on the layout set in onCreate.
     */
    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        /* user info update */
        updateBalance()

        /* pay type list */
        adapter = PayTypeAdapter(context)
        findViewById<RecyclerView>(R.id.recyclerPayType).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerPayType).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerPayType).addItemDecoration(
            LinearItemDecoration(
                context.resources.getDimensionPixelSize(R.dimen.sizeMarginSmall2)
            )
        )
        // The tap callback is read at click time, so setting it after the items are inserted still
        // reaches every row.
        adapter?.insertRange(PaymentManager.payTypes(), false)
        adapter?.callback = object : PayTypeAdapter.Callback {
            override fun onPay(payType: PayType) {
                requestPay(payType)
            }
        }

        /* RequestPay */
        payRequestViewModel = ViewModelProviders.of(this).get(PayRequestViewModel::class.java)
        payRequestViewModel?.observerData(
            this,
            object : Observer<Resource<Payment>?> {
                override fun onChanged(r: Resource<Payment>?) {
                    // This matches the showLoading in requestPay and runs for every result,
                    // including ones that are neither success nor failure.
                    hideLoading()
                    when (r) {
                        is Resource.Success -> {
                            // An absent payment or pay id leaves pid empty.
                            pid = r.data?.payId ?: ""
                            // The amount is read from the field again here, so any edit made while
                            // the request was pending is what gets passed on.
                            PaymentManager.requestPayment(context, r.data,
                                    findViewById<EditText>(R.id.inputMoney).text.toString(),
                                    callback = object : CheckoutDialog.Callback {
                                        // The balance is refreshed whether or not the checkout was
                                        // confirmed.
                                        override fun onCheckout(confirm: Boolean) {
                                            requestBalance()
                                        }
                                    })
                        }
                        is Resource.Failure -> showMessage(r.throwable.message ?: "Error")
                        else -> {}
                    }
                }
            })

        /* Update UserInfo */
        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        userInfoViewModel?.observerData(
            this,
            object : Observer<Resource<Response>?> {
                override fun onChanged(r: Resource<Response>?) {
                    // Only a successful info reply redraws the balance, and failures are ignored
                    // here.
                    when (r) {
                        is Resource.Success -> updateBalance()
                        else -> {}
                    }
                }
            })
    }

    private var userInfoViewModel: UserInfoViewModel? = null

    private var payRequestViewModel: PayRequestViewModel? = null

    private var adapter: PayTypeAdapter? = null

    internal var pid = ""

    /**
     * Plan id, promo and auto reset are fixed, a null pay type gives an empty payment value, and
     * the result comes back through the observer set in onCreated.
     */
    private fun requestPay(payType: PayType?) {
        showLoading()
        hideInput()
        val editor = PayRequestEditor()
        editor.planId = "0"
        editor.promo = ""
        editor.autoReset = false
        editor.payment = payType?.value ?: ""
        editor.price = findViewById<EditText>(R.id.inputMoney).text.toString()
        editor.payType = payType
        payRequestViewModel?.get(editor)
    }

    /**
     * Request balance
     */
    fun requestBalance(): Unit? {
        // Yields null when called before onCreated has created the view model.
        return userInfoViewModel?.info(post = false)
    }

    /**
     * Update balance
     */
    private fun updateBalance() {
        findViewById<TextView>(R.id.textBalance).text = UserControl.getInstance().getBalance()
    }
}

/*
 * Shows a QR code for a pending payment together with the amount, and offers a button that opens
 * the Alipay app when the pay type is Alipay. Confirming asks PayQueryViewModel about the payment
 * by pid, and the result is reported through Callback.onCheckout before the dialog closes. Nothing
 * is wired until data() is called: that call draws the code, sets every click listener and
 * attaches the query observer.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.ralvovio.common.widget.dialog.BottomSheetDialog
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayQueryViewModel
import com.ralvovio.ui.R
import com.belvetec.ang.util.Utils

class CheckoutDialog(cont: Context) : BottomSheetDialog(cont) {
    /**
     * The cast fails with ClassCastException unless the context is a ParentActivity.
     */
    val parentActivity: ParentActivity = cont as ParentActivity
    private var payQueryViewModel: PayQueryViewModel? = null
    private var callback: Callback? = null

    // AppCompatDialog marks findViewById @Nullable; the views looked up here are all in the layout.
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    init {
        // Inflating with a null parent means the root view's layout parameters from the XML are
        // not applied.
        val view = LayoutInflater.from(parentActivity)
            .inflate(R.layout.dialog_pay_qrcode, null)
        setContentView(view)
        setCanceledOnTouchOutside(false)
    }

    fun getCallback(): Callback? {
        return callback
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * The currency is placed directly in front of the amount string, so "￥" and "12.50" show as
     * "￥12.50".
     */
    fun data(qrCode: String, payType: PayType?, pid: String, amount: String, currency: String = "￥") {
        val bitmap = Utils.createQRCode(qrCode, parentActivity.resources.getDimensionPixelSize(R.dimen.size_250))
        findViewById<ImageView>(R.id.imageCode).setImageBitmap(bitmap)

        findViewById<Button>(R.id.btnAlipay).apply {
            // A null payType, like any type other than PAY_TYPE_ALIPAY, hides the button.
            visibility = if (payType?.type == PayType.PAY_TYPE_ALIPAY) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        findViewById<TextView>(R.id.textMoney).text = currency + amount

        findViewById<Button>(R.id.btnAlipay).setOnClickListener {
            try {
                var order = "alipays://platformapi/startapp?saId=10000007&qrcode="
                // The QR payload is URI-encoded so it can sit safely as a query parameter value.
                order += Uri.encode(qrCode)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(order))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                parentActivity.startActivity(intent)
            } catch (e: Exception) {
                parentActivity.showMessage(R.string.pay_error_open_alipay)
            }
        }

        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
            // Closing by hand always reports an unconfirmed checkout.
            getCallback()?.onCheckout(false)
        }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // The observer below hides this loading indicator when the query answers.
            parentActivity.showLoading()
            payQueryViewModel?.get(pid)
        }

        payQueryViewModel = ViewModelProviders.of(parentActivity).get(PayQueryViewModel::class.java)
        payQueryViewModel?.observerData(parentActivity) { resource ->
            parentActivity.hideLoading()
            when (resource) {
                is Resource.Success -> {
                    // A null or false result counts as not paid.
                    val confirm: Boolean = resource.data == true
                    parentActivity.showMessage(if (confirm) R.string.pay_status_success else R.string.pay_status_error)
                    // An unpaid result shows the error message but does not call the callback.
                    if (confirm) getCallback()?.onCheckout(true)
                }
                is Resource.Failure -> {
                    parentActivity.showMessage(resource.throwable.message ?: "")
                    getCallback()?.onCheckout(false)
                }
                else -> {}
            }
            // The dialog closes on every emitted resource, including states handled by the else
            // branch.
            dismiss()
        }
    }

    interface Callback {
        fun onCheckout(confirm: Boolean)
    }
}

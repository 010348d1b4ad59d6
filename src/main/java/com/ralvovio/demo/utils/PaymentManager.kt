/*
 * Sends a checkout to a web page, an external app or an in-app checkout dialog, and builds the
 * list of payment choices shown to the user. requestPayment first lets the remote target setting
 * push every payment into the web view. It then rejects small amounts for system 7 and dispatches
 * on the payment type's system value. It falls through to CheckoutDialog only when no branch has
 * returned and the URL is present. payTypes turns the alipay and wechat values of the remote
 * payment config into PayType entries.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralvovio.common.AppKeeper
import com.ralvovio.demo.PageRouter
import com.ralvovio.demo.ui.CheckoutDialog
import com.ralvovio.demo.ui.ParentActivity
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.ui.R

object PaymentManager {
    /**
     * Every exit path ends in a return, so each call opens the web view, starts an activity, shows
     * an error or shows the dialog, and never more than one of these.
     */
    fun requestPayment(
        context: Context,
        payment: Payment?,
        amount: String,
        currency: String = "\uffe5",
        callback: CheckoutDialog.Callback?
    ) {
        // Target 5 always routes the payment through the web view
        if (RemoteConfigManager.getTarget() == 5) {
            // Both branches open the same URL; the http(s) branch passes pay by name while the
            // other passes true positionally, and a null payment lands in the second branch with a
            // null URL.
            if (payment?.url?.startsWith("http://") == true || payment?.url?.startsWith("https://") == true) {
                PageRouter.startWebView(
                    context,
                    context.getString(R.string.order_purchase),
                    payment.url,
                    pay = true
                )
            } else {
                PageRouter.startWebView(
                    context,
                    context.getString(R.string.order_purchase),
                    payment?.url,
                    true
                )
            }
            return
        }
        // Shows a string resource only when the context is a ParentActivity; from any other
        // context the message is dropped, but the caller still returns.
        val messageFunc = { it: Int ->
            if (context is ParentActivity) {
                context.showMessage(it)
            }
            Unit
        }
        when (payment?.payType?.system) {
            7 -> {
                (amount.toFloatOrNull() ?: 0f).let {
                    if (it > 0 && it < 5) {
                        messageFunc(R.string.error_pay_muggle_5)
                        return
                    }
                }
            }
        }
        when (payment?.payType?.system) {
            5, 3, 8 -> {
                // payment is smart-cast to non-null here, because a null payment yields a null
                // system that matches no branch.
                if (payment.url.startsWith("http://") || payment.url.startsWith("https://")) {
                    PageRouter.startWebView(
                        context,
                        context.getString(R.string.order_purchase),
                        payment.url,
                        pay = true
                    )
                } else {
                    PageRouter.startWebView(
                        context,
                        context.getString(R.string.order_purchase),
                        payment.url,
                        true
                    )
                }
                return
            }
            2, 6, 7 -> {
                PageRouter.startWebView(
                    context,
                    context.getString(R.string.order_purchase),
                    payment.url,
                    pay = true
                )
                return
            }
            // System 10 hands the URL to whichever app handles ACTION_VIEW for it, outside the
            // in-app web view.
            10 -> {
                val uri = Uri.parse(payment.url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            }
        }
        // Reached by a null payment or by any system value not listed above.
        if (payment?.url.isNullOrEmpty()) {
            messageFunc(R.string.error_pay_qrcode)
            return
        }
        // The url fallback to "" cannot apply because an empty URL already returned above; payId
        // may still be passed as "".
        CheckoutDialog(context).apply {
            data(payment?.url ?: "", payment?.payType, payment?.payId ?: "", amount, currency)
            setCallback(callback)
        }.show()
    }

    /**
     * Builds a fresh list on each call; a config value of 0 contributes no entry.
     */
    fun payTypes(): MutableList<PayType> {
        val list = mutableListOf<PayType>()
        RemoteConfigManager.getPaymentConfig().let {
            // When both values match, one setting decides the whole list: 0 gives an empty list, 2
            // a single combined entry, 5 or 10 a single wolfpay entry keyed "alipay", and anything
            // else the two standard entries.
            if (it.alipay == it.wechat) {
                if (it.alipay != 0) {
                    when (it.alipay) {
                        2 -> {
                            val names = mutableListOf<String>()
                            // With names "A" and "B" the combined label is "A/B"; a null name
                            // contributes an empty part.
                            names.add(PayType.alipay().name ?: "")
                            names.add(PayType.wechat().name ?: "")
                            list.add(
                                PayType.custom(
                                    names.joinToString(separator = "/"),
                                    2
                                )
                            )
                        }
                        5 -> {
                            list.add(
                                PayType.create(
                                    AppKeeper.getInstance().getString(R.string.pay_type_wolfpay),
                                    0,
                                    "alipay",
                                    5
                                )
                            )
                        }
                        10 -> {
                            list.add(
                                PayType.create(
                                    AppKeeper.getInstance().getString(R.string.pay_type_wolfpay),
                                    0,
                                    "alipay",
                                    10
                                )
                            )
                        }
                        else -> {
                            list.add(PayType.alipay())
                            list.add(PayType.wechat())
                        }
                    }
                }
            } else {
                // Differing values are handled per channel, e.g. alipay 5 and wechat 1 give a
                // wolfpay entry keyed "alipay" followed by the standard wechat entry.
                if (it.alipay != 0) {
                    if (it.alipay == 5) {
                        list.add(
                            PayType.create(
                                AppKeeper.getInstance().getString(R.string.pay_type_wolfpay),
                                0,
                                "alipay",
                                5
                            )
                        )
                    } else {
                        list.add(PayType.alipay())
                    }
                }
                if (it.wechat != 0) {
                    if (it.wechat == 5) {
                        list.add(
                            PayType.create(
                                AppKeeper.getInstance().getString(R.string.pay_type_wolfpay),
                                0,
                                "wechat",
                                5
                            )
                        )
                    } else {
                        list.add(PayType.wechat())
                    }
                }
            }
        }
        return list
    }
}

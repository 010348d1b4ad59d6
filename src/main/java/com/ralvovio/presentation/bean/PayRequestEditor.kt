/*
 * Mutable holder for one payment request; its strings start empty and disableOther starts true.
 */
package com.ralvovio.presentation.bean

class PayRequestEditor {
    var planId: String? = ""
    var orderNo: String? = ""
    var payment: String = ""
    var payType: PayType? = null
    var price = ""
    var promo: String? = ""
    var autoReset = false
    var traffic = false
    var disableOther = true
}

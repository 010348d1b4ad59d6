/*
 * Mutable holder for a purchase request's promo code, plan id and two flags.
 */
package com.ralvovio.presentation.bean

class PurchaseEditor {

    var promo: String? = ""
    var planId: String? = ""
    var disableOther : Boolean = true
    var autoReset = false

}

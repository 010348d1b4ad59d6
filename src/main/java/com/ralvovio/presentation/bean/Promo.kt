/*
 * Promo code value; promoValue returns credit unchanged, 0.0 by default.
 */
package com.ralvovio.presentation.bean

class Promo {
    // percent off
    var credit: Double = 0.0

    fun promoValue(): Double = credit
}

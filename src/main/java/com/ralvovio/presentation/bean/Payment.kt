/*
 * Payment result holder; finished is computed once at construction and is true only when url
 * equals "true".
 */
package com.ralvovio.presentation.bean

/**
 * url 为支付宝Alipay和微信Wechat的订单支付地址
 * payId 本身则为支付宝Alipay和微信Wechat的订单最新交易号
 */
class Payment(
        var url: String = "",
        var payId: String = "",
        var payType: PayType? = null
) {
    var finished: Boolean = url == "true"
}

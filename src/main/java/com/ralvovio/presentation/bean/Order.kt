/*
 * Order record read by fastjson. createTime and name are computed from datetime and plan, so any
 * value assigned to them is stored but never returned.
 */
package com.ralvovio.presentation.bean

import com.alibaba.fastjson.annotation.JSONField

import java.util.Date

class Order {

    var id: String? = null
    @JSONField(name = "shopid")
    var shopId: String? = null
    var createTime: Date? = null
        get() = Date(datetime ?: 0)
    var name: String? = null
        get() = plan?.name
    @JSONField(name = "coupon")
    var promo: String? = null
    var price: String? = null
    @JSONField(name = "shop")
    var plan: Plan? = null
    var datetime: Long? = null
}

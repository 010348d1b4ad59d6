/*
 * Nests a nullable Order list as data.data; every level defaults null.
 */
package com.ralvovio.presentation.entity

import com.ralvovio.presentation.bean.Order

class OrderListEntity
{
    var data:Data? = null

    class Data
    {
        var data: List<Order>? = null
    }
}

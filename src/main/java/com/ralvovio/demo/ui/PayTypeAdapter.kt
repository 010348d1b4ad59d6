/*
 * Lists pay types in a RecyclerView, picking a row layout from each item's type and reporting a
 * tapped row's item to a callback.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.ui.R

class PayTypeAdapter(context: Context) : AdapterPlus<PayType>(context) {

    interface Callback {
        fun onPay(payType: PayType)
    }

    /**
     * The item's own type is the view type, so a PAY_TYPE_ALIPAY item gets the Alipay row.
     */
    override fun getItemViewType(position: Int): Int {
        return getList()[position].type
    }

    var callback: Callback? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int, inflater: LayoutInflater): ViewHolderPlus<PayType> {
        return when (viewType) {
            // Alipay and WeChat rows use fixed layouts with no bound data, while any other type
            // gets the generic row that shows the item's name.
            PayType.PAY_TYPE_ALIPAY -> AlipayHolder(createView(R.layout.item_pay_alipay, parent))
            PayType.PAY_TYPE_WECHAT -> WechatHolder(createView(R.layout.item_pay_wechat, parent))
            else -> CustomHolder(createView(R.layout.item_pay, parent))
        }
    }

    open inner class ItemHolder(itemView: View) : ViewHolderPlus<PayType>(itemView) {
        override fun onBinding(position: Int, t: PayType?) {

        }

        init {
            // itemObject is read when the tap happens, not when the listener is set, and nothing
            // happens while callback is null.
            itemView.setOnClickListener {
                callback?.onPay(itemObject)
            }
        }
    }

    inner class CustomHolder(itemView: View) : ItemHolder(itemView) {
        override fun onBinding(position: Int, t: PayType?) {
            super.onBinding(position, t)
            itemView.findViewById<TextView>(R.id.btn).text = t?.name
        }
    }

    inner class AlipayHolder(itemView: View) : ItemHolder(itemView)

    inner class WechatHolder(itemView: View) : ItemHolder(itemView)
}

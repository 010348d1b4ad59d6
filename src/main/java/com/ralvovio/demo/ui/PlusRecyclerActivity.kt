/*
 * Ties the activity's request lifecycle to a recycler view: a request start shows loading on both,
 * completion hides it and marks success, and failure marks an error and shows any message.
 */
package com.ralvovio.demo.ui

import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView

abstract class PlusRecyclerActivity : ParentActivity() {

    protected abstract fun getRecycler(): PlusDefaultRecyclerView

    override fun onRequest() {
        showLoading()
        getRecycler().notifyLoading(LoadingType.Get)
    }

    override fun onComplete() {
        hideLoading()
        getRecycler().notifySuccess()
    }

    override fun onFailure(msg: String?) {
        getRecycler().notifyError()
        hideLoading()
        if (msg != null) {
            showMessage(msg)
        }
    }
}

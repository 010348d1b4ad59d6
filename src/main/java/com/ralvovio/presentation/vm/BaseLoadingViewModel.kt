/*
 * Extends the base view model for list results and, after the base handling, relays request start,
 * failure, and empty or non-empty success to an optional page-loading callback.
 */
package com.ralvovio.presentation.vm

import android.app.Application

import rx.Observable

/**
 * 数据获取状态回调
 */
class BaseLoadingViewModel<T, L : List<T>, R : Resource<L>>(application: Application) : BaseViewModel<L, R>(application) {

    private var pageLoading: IPageLoading? = null

    override fun request(req: Observable<L>) {
        super.request(req)
        pageLoading?.onLoading()
    }

    override fun postFailure(e: Throwable) {
        super.postFailure(e)
        pageLoading?.onLoadingError()
    }

    override fun postSuccess(list: L) {
        super.postSuccess(list)
        // An empty list counts as a loading error for the page, even though a Success was already
        // posted.
        if (list.isEmpty()) {
            pageLoading?.onLoadingError()
        } else {
            pageLoading?.onLoadingSuccess()
        }
    }
}

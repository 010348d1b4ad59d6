package com.ralvovio.presentation.vm

/**
 * Loading state of a list page.
 */
interface IPageLoading {
    fun onLoading()
    fun onLoadingError()
    fun onLoadingSuccess()
    fun onLoadingEmpty()
}

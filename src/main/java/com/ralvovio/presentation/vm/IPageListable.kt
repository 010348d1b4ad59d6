package com.ralvovio.presentation.vm

/**
 * A list page told when its loading type or state changes.
 */
interface IPageListable {
    fun onLoadingTypeChanged(loadType: Int)
    fun onLoadingStateChanged(state: Int)
}

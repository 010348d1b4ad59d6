package com.ralvovio.presentation.vm

import android.app.Application

/**
 * Loads one item by its id for a data screen.
 */
abstract class DataViewModel<T, R : Resource<T>>(application: Application) : BaseViewModel<T, R>(application) {

    abstract fun loadData(id: String?)
}

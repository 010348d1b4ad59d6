/*
 * Callbacks a request's subscriber fires as it starts, completes or fails.
 */
package com.ralvovio.presentation.view

interface IView {
    fun onFailure(msg: String?)
    fun onRequest()
    fun onComplete()
}

/*
 * Outcome of a request: a value, an error, or still loading.
 */
package com.ralvovio.presentation.vm

sealed class Resource<out T> {
    data class Success<T>(val data: T) : Resource<T>()
    data class Failure<T>(val throwable: Throwable) : Resource<T>()
    class Loading<T> : Resource<T>()
}

package com.ralvovio.presentation.exception

/**
 * A reply whose result code is a failure. Unchecked, so HttpInterceptor can throw it from intercept.
 */
open class HttpResponseException(code: Int, message: String?) : RuntimeException(message)

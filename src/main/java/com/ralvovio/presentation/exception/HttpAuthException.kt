/*
 * Open subclass passing its code and message to HttpResponseException unchanged.
 */
package com.ralvovio.presentation.exception

open class HttpAuthException(val code: Int, override val message: String): HttpResponseException(code, message)

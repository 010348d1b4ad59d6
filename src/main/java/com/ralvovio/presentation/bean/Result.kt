/*
 * Reply holding only an optional message, the type checkIn yields.
 */
package com.ralvovio.presentation.bean

class Result {
    var msg: String? = null
}

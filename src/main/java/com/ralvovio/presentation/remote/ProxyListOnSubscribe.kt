/*
 * Emits the text at a URL as one list of lines, then completes; any failure while opening or
 * reading the URL goes to onError instead.
 */
package com.ralvovio.presentation.remote

import java.net.URL

import rx.Observable
import rx.Subscriber

internal class ProxyListOnSubscribe(private val link: String) : Observable.OnSubscribe<List<String>> {
    override fun call(subscriber: Subscriber<in List<String>>?) {
        try {
            val url = URL(link)
            val response = url.readText()
            subscriber?.onNext(response.lines())
            subscriber?.onCompleted()
        } catch (e: Exception) {
            subscriber?.onError(e)
        }
    }
}

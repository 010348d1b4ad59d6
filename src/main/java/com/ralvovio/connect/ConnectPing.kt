package com.ralvovio.connect

import android.text.TextUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Observable

object ConnectPing {

    fun ping(host: String): Int {
        var result = ""
        try {
            // Sends three echo requests. readText blocks until the ping process closes its output,
            // so this call lasts as long as ping runs. Any failure returns -1.
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/ping", "-c", "3", host))
            result = process.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
        if (TextUtils.isEmpty(result)) {
            return -1
        }
        try {
            // skip past "min/avg/max/mdev = " so the first field is the minimum round trip time
            val minStart = result.indexOf("min/avg/max/mdev") + 19
            result = result.substring(minStart)
            val fields = result.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // A first field of ten or more characters is not parsed and gives -1. toInt truncates,
            // so "12.845" gives 12.
            if (fields.isNotEmpty() && fields[0].length < 10) {
                return fields[0].toFloat().toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
        return -1
    }

    fun tcping(host: String, port: Int): Observable<Int> {
        return socketConnectTime(host, port)
    }

    fun socketConnectTime(host: String, port: Int): Observable<Int> {
        return Observable.create(Observable.OnSubscribe<Int> { subscriber ->
            var socket: Socket? = null
            // fail with a timeout once 10 seconds have passed; the timer is cancelled when the
            // subscriber unsubscribes, and only the first of the timer and the probe reports
            subscriber.add(Observable.timer(10, TimeUnit.SECONDS).subscribe({
                try {
                    synchronized(subscriber) {
                        if (!subscriber.isUnsubscribed) {
                            subscriber.onError(TimeoutException("Time out"))
                            subscriber.unsubscribe()
                        }
                    }
                    socket?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }))
            try {
                // The time covers name resolution and the TCP handshake, because the
                // InetSocketAddress constructor resolves and connect does the handshake. soTimeout
                // applies only to later reads, not to this connect.
                val started = System.currentTimeMillis()
                socket = Socket()
                socket.connect(InetSocketAddress(host, port), 10000)
                socket.soTimeout = 10000
                val elapsed = System.currentTimeMillis() - started
                socket.close()
                synchronized(subscriber) {
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onNext(elapsed.toInt())
                        subscriber.onCompleted()
                        subscriber.unsubscribe()
                    }
                }
            } catch (e: Exception) {
                synchronized(subscriber) {
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onError(e)
                        subscriber.unsubscribe()
                    }
                }
            }
        })
    }
}

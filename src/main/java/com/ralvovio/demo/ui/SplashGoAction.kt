/*
 * Rx Action1 that ignores its emitted value and calls the splash activity's go().
 */
package com.ralvovio.demo.ui

import rx.functions.Action1

private class SplashGoAction(private val activity: SplashActivity) : Action1<Long> {
    override fun call(ignored: Long?) {
        activity.go()
    }
}

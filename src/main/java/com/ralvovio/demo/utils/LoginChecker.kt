/*
 * Gates actions on login using RxJava 1 Observables. checkLogin emits true at once for a logged-in
 * user. Otherwise it emits false, keeps the subscriber and opens sign-in, and onLogin later pushes
 * true to that kept subscriber.
 */
package com.ralvovio.demo.utils

import android.content.Context

import com.ralvovio.demo.PageRouter
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.utils.UserControl

import rx.Observable
import rx.Subscriber
import rx.functions.Action1

class LoginChecker(private val context: Context) : ILoginChecker {

    private var mLoginSubscriber: Subscriber<in Boolean>? = null

    override fun isSession(): Boolean {
        return UserControl.isSession
    }

    override fun isUserLogin(): Boolean {
        return UserControl.getInstance().isLogin()
    }

    /**
     * False is filtered out, so action runs only once true arrives, either now or after onLogin.
     */
    override fun doOnUserLogin(action: Action1<User>) {
        checkLogin()
            .filter { it }
            .map {
                val user = User()
                user.id = UserControl.getInstance().getUserId()
                user
            }
            .subscribe(action)
    }

    /**
     * Here false becomes an error, so notLoginAction runs at once, before the sign-in page opens,
     * and the subscription ends.
     */
    override fun doOnUserLogin(loginAction: Action1<User>, notLoginAction: Action1<Throwable>) {
        checkLogin()
            .flatMap {
                if (it) {
                    val user = User()
                    user.id = UserControl.getInstance().getUserId()
                    Observable.just(user)
                } else {
                    Observable.error(NullPointerException())
                }
            }
            .subscribe(loginAction, notLoginAction)
    }

    private fun checkLogin(): Observable<Boolean> {
        return if (isUserLogin()) {
            Observable.just(true)
        } else {
            Observable.create {
                it.onNext(false)
                // Only the latest waiting subscriber is kept; an earlier one is replaced.
                mLoginSubscriber = it
                PageRouter.startSignIn(context)
            }
        }
    }

    override fun onLogin() {
        // Does nothing if no subscriber waits. The kept subscriber is never cleared, so each call
        // emits true to it again.
        mLoginSubscriber?.onNext(true)
    }

}

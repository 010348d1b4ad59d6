/*
 * Contract for checking login state and running callbacks with the logged-in User or an error.
 */
package com.ralvovio.demo.utils;

import com.ralvovio.presentation.bean.User;

import rx.functions.Action1;

public interface ILoginChecker {
    void doOnUserLogin(Action1<User> whenLoggedIn);

    void doOnUserLogin(Action1<User> whenLoggedIn, Action1<Throwable> onError);

    boolean isUserLogin();

    void onLogin();

    boolean isSession();
}

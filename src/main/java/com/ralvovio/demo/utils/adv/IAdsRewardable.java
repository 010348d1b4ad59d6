/*
 * Contract for a reward source. ready() reports availability and reward(activity) emits an integer
 * amount through Rx.
 */
package com.ralvovio.demo.utils.adv;

import android.app.Activity;

import rx.Observable;

public interface IAdsRewardable {

    boolean ready();
    Observable<Integer> reward(Activity activity);

    interface AdsRewardableListener {

        void onComplete(int amount);

    }

}

package com.ralvovio.common.utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class TimeDowner {

    /**
     * Emits the seconds left on the main thread, from seconds at once down to 0 a second apart,
     * then completes.
     */
    public static Observable<Long> countdown(int seconds) {
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(seconds + 1)
                .map(passed -> seconds - passed)
                .observeOn(AndroidSchedulers.mainThread());
    }
}

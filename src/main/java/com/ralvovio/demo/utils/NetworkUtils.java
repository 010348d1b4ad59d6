package com.ralvovio.demo.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Network probes. Results are delivered on the main thread.
 */
public class NetworkUtils {

    /**
     * JVM system property (e.g. -Dprobe.host=127.0.0.1:18080) that replaces the outside host:port
     * that test() connects to.
     */
    private static final String PROBE_HOST = "probe.host";
    private static final int TIMEOUT = 3000;

    /**
     * TCP connect time to host:port in milliseconds, -1 when the connection fails.
     */
    public static Observable<Integer> execPing(String host, int port) {
        return Observable.fromCallable(() -> connect(host, port))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs the action on the main thread once the outside network answers; tries up to 5 times.
     */
    public static void test(Action0 action) {
        String[] target = System.getProperty(PROBE_HOST, "www.google.com:443").split(":");
        Observable.fromCallable(() -> connect(target[0], Integer.parseInt(target[1])))
                .flatMap(ms -> ms < 0 ? Observable.<Integer>error(new Exception("unreachable")) : Observable.just(ms))
                .retry(4)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ms -> action.call(), Throwable::printStackTrace);
    }

    private static int connect(String host, int port) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            return (int) (System.currentTimeMillis() - start);
        } catch (Exception e) {
            return -1;
        }
    }
}

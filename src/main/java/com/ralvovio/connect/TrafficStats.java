/*
 * Mutable holder for one traffic sample: send (tx) and receive (rx) rates and running totals, each
 * zero until set. The notification provider formats the rates as per-second sizes and adds the two
 * totals for its traffic figure.
 */
package com.ralvovio.connect;

public class TrafficStats {
    private long rxRate;
    private long rxTotal;
    private long txRate;
    private long txTotal;

    public long getTxRate() {
        return txRate;
    }

    public void setTxRate(long txRate) {
        this.txRate = txRate;
    }

    public long getTxTotal() {
        return txTotal;
    }

    public void setTxTotal(long txTotal) {
        this.txTotal = txTotal;
    }

    public long getRxRate() {
        return rxRate;
    }

    public void setRxRate(long rxRate) {
        this.rxRate = rxRate;
    }

    public long getRxTotal() {
        return rxTotal;
    }

    public void setRxTotal(long rxTotal) {
        this.rxTotal = rxTotal;
    }
}

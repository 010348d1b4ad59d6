/*
 * Lists connection states; canStop gives a fixed flag, true only for Connecting and Connected.
 */
package com.ralvovio.connect;

public enum State {
    Idle(false),
    Connecting(true),
    Connected(true),
    Stopping(false),
    Stopped(false);

    private boolean canStop;

    State(boolean canStop) {
        this.canStop = canStop;
    }

    public boolean canStop() {
        return canStop;
    }
}

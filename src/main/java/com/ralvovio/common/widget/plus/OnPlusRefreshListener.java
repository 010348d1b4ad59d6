/*
 * Callback run once a pull past the header's height is released.
 */
package com.ralvovio.common.widget.plus;

public interface OnPlusRefreshListener {
    void onRefresh();
}

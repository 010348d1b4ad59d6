/*
 * Callback for a click on the frame's error view.
 */
package com.ralvovio.common.widget.plus;

public interface OnPlusErrorClickListener {
    void onErrorClick();
}

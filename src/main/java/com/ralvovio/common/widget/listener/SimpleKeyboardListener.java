package com.ralvovio.common.widget.listener;

import android.view.View;

import com.ralvovio.common.utils.DeviceHelper;

/**
 * 该监听器不准确，不要用
 */
public class SimpleKeyboardListener {

    //XXX 不准确
    private int height = DeviceHelper.getScreenHeight();

    //约1/3,预估键盘最小高度
    private int keyboardHeight = height / 3;

    /**
     * Guesses keyboard changes from how far the parent view's bottom edge moves during one layout
     * change.
     */
    public SimpleKeyboardListener(View parentView) {
        parentView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A bottom of 0 means the view has not been laid out yet, so its jump to the real size
            // is not taken as a keyboard change.
            if (oldBottom == 0 || bottom == 0) {
                return;
            }

            // With a screen height of 1920 the threshold is 640: a bottom going from 1800 to 1000
            // shrinks by 800 and reports shown, while the reverse reports hidden.
            if ((oldBottom - bottom) > keyboardHeight) {
                //下面头部向上划
                onKeyboardHiddenChanged(false);
            } else if ((bottom - oldBottom) > keyboardHeight) {
                //上部底部向下划
                onKeyboardHiddenChanged(true);
            }
        });
    }

    /**
     * 键盘显示或隐藏改变
     *
     * @param hidden true：隐藏 false：显示
     */
    public void onKeyboardHiddenChanged(boolean hidden) {
    }
}

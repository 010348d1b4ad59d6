/*
 * Detects the soft keyboard on each global layout pass by comparing the window's visible frame
 * height with the root view's height. When that gap crosses a quarter of the root height, it
 * stores the gap as the keyboard height and calls onKeyboardDisplay. Callbacks fire only on a
 * shown/hidden transition, not on every resize. destroy() removes the layout listener.
 */
package com.ralvovio.common.widget.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 获取准确键盘高度
 */
public class SimpleKeyboardListener3 implements ViewTreeObserver.OnGlobalLayoutListener {
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always goes on to the comparison.
     */
    private int usableHeightPrevious;
    private boolean mLastKeyboardDisplay = false;
    private int mKeyboardHeight;

    public SimpleKeyboardListener3(View contentView) {
        mChildOfContent = contentView;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public SimpleKeyboardListener3(Activity activity) {
        // Uses the first child of the activity's content frame, so this needs setContentView to
        // have run already, or getChildAt returns null.
        this(((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    public void onGlobalLayout() {
        possiblyResizeChildOfContent();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {//布局高度发生了变化
            int rootViewHeight = mChildOfContent.getRootView().getHeight();//获取root view 的高度
            // The gap covers everything outside the visible frame, such as the status bar, not
            // only the keyboard.
            int heightDifference = rootViewHeight - usableHeightNow;//比较root view，计算差异值
            boolean isKeyboardShowing = false;
            // For example, a root of 2000 and a visible height of 1200 give a gap of 800, which is
            // more than 500, so the keyboard counts as shown.
            if (heightDifference > (rootViewHeight / 4)) {//超过root view的1/4，则认为是键盘弹出了
                isKeyboardShowing = true;
            }

            if (isKeyboardShowing != mLastKeyboardDisplay) {//状态改变时，回调一下
                // Updated only on a transition, so after hiding it holds the small leftover gap.
                mKeyboardHeight = heightDifference;
                mLastKeyboardDisplay = isKeyboardShowing;
                onKeyboardDisplay(isKeyboardShowing);
            }

            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 计算可用的高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    public void destroy() {
        try {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until the first transition has been detected.
     */
    public int getKeyboardHeight() {
        return mKeyboardHeight;
    }

    public void onKeyboardDisplay(boolean show) {
    }
}

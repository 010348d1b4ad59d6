/*
 * Wraps the Material bottom sheet dialog so that, by default, the user cannot drag it away. Once
 * content is set, it finds the sheet's BottomSheetBehavior from the content's parent and adds a
 * callback that snaps the sheet back to expanded as soon as a drag starts, unless drag-dismiss is
 * on. On start, it measures the content and uses that height as the peek height. setContentView
 * must run before show, because the behavior lookup and the height fix both depend on it.
 */
package com.ralvovio.common.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {

    /**
     * Kept so that show() and the drag callback can reach the same behavior; stays null until
     * setContentView runs.
     */
    private BottomSheetBehavior behavior;
    private View mContentView;
    private boolean canDragDismiss = false;        //是否可滑动消失

    public BottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public BottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflates with no parent and goes through the View overload, so a layout ID also gets the
        // behavior hookup.
        setContentView(View.inflate(getContext(), layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        mContentView = view;

        // The parent is the sheet container that super.setContentView just wrapped the view in, so
        // this line must come after that call.
        View parent = (View) view.getParent();
        behavior = BottomSheetBehavior.from(parent);

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            /**
             * 当 view 的状态发生改变时回调
             */
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // 不允许滑动消失时，拖动后恢复为展开状态
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // The flag is read at drag time, so setDragDismiss takes effect even when it
                    // is called after the content is set.
                    if (!canDragDismiss) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            /**
             * view 的滑动过程中的回调
             * 范围在 -1-1 之间
             */
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * 设置BottomSheetDialog是否可滑动
     */
    public void setDragDismiss(boolean dragDismiss) {
        this.canDragDismiss = dragDismiss;
    }

    /**
     * 设置对话框消失监听
     */
    public BottomSheetDialog dismissListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();

        fixHeight();
    }

    @Override
    public void show() {
        if (behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * Looks up the behavior again from the content's current parent instead of using the field.
     */
    private void fixHeight() {
        if (mContentView == null) {
            return;
        }

        View parent = (View) mContentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        //测量内容view的高度
        mContentView.measure(0, 0);
        //设置bottomSheet初始高度为内容view的高度
        behavior.setPeekHeight(mContentView.getMeasuredHeight());

    }

}

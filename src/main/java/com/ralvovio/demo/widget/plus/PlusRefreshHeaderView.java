/*
 * Pull-to-refresh header that spins an inflated image while a refresh runs. onRelease resets the
 * rotation and starts an endless one-second linear 0 to 360 degree spin. That animator is built on
 * first use and reused afterwards. onReset and onComplete end it, and onReset also returns the
 * image to 0 degrees. Prepare, position and header-or-footer callbacks do nothing.
 */
package com.ralvovio.demo.widget.plus;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvovio.common.widget.plus.PlusRefresh;
import com.ralvovio.ui.R;

/**
 * @describe 默认的下拉刷新头视图
 */
public class PlusRefreshHeaderView extends FrameLayout implements PlusRefresh {

    ImageView mImage;
    ObjectAnimator mAnimator;

    public PlusRefreshHeaderView(Context context) {
        this(context, null);
    }

    public PlusRefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlusRefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.plus_pull_refresh, this);
        mImage = findViewById(R.id.image);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height constraint with AT_MOST Integer.MAX_VALUE >> 2, so the
        // header measures at its content height however small the parent allows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public void onReset() {
        mImage.setRotation(0);
        if (mAnimator != null) {
            // Ending the animator jumps it to its final value and stops the infinite repeat.
            mAnimator.end();
        }
    }

    @Override
    public void onRelease() {
        mImage.setRotation(0);
        // The animator is created once and reused, so repeated releases do not build new
        // animators.
        if (mAnimator == null) {
            mAnimator = ObjectAnimator.ofFloat(mImage, "rotation", 0F, 360F);
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        mAnimator.start();
    }

    @Override
    public void onComplete() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    @Override
    public void onPositionChange(float currentPercent) {
    }

    @Override
    public void setIsHeaderOrFooter(boolean isHeaderOrFooter) {
    }
}

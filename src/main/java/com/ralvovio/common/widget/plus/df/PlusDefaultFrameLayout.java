/*
 * Puts one content view under overlay views made by the subclass and switches among them as the
 * IPlusFrame calls arrive: notifyLoading(Get) shows the loading view, and notifySuccess,
 * notifyError and notifyEmpty all end loading through showState. A pull handled in the two touch
 * methods moves header and content together through moveTo, and releasing past the header's height
 * enters the refreshing state and calls the refresh listener. mRefreshing links both paths: while
 * it is set, pulling is off, and the next notify call retracts the header.
 */
package com.ralvovio.common.widget.plus.df;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ralvovio.common.widget.plus.IPlusFrame;
import com.ralvovio.common.widget.plus.LoadingType;
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener;
import com.ralvovio.common.widget.plus.OnPlusRefreshListener;
import com.ralvovio.common.widget.plus.PlusRefresh;

/**
 * Wraps one content view (the child given in the layout) with a pull-to-refresh header and
 * loading, empty and error views, all made by the subclass hooks. Pulling the content down from
 * its top by the header's height and letting go starts a refresh.
 */
public abstract class PlusDefaultFrameLayout extends FrameLayout implements IPlusFrame {

    private final View mHeaderView;
    private final PlusRefresh mRefresh;
    private final View mLoadingView;
    private final View mEmptyView;
    private View mErrorView;
    /**
     * Package-private so PlusDefaultRecyclerView can set its own RecyclerView before
     * onFinishInflate looks for one.
     */
    View mContentView;

    private OnPlusRefreshListener mRefreshListener;
    private boolean mRefreshEnabled = true;
    /**
     * Set by a released pull or notifyLoading(Refresh) and cleared by the next showState.
     */
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownY;
    /**
     * Current pull in pixels: 0 when the header is hidden, the header's height while refreshing.
     */
    private float mOffset;

    public PlusDefaultFrameLayout(Context context) {
        this(context, null);
    }

    public PlusDefaultFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlusDefaultFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The distance a finger may move before it counts as a drag, so small jitters do not start
        // a pull.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);
        // These hooks run inside this constructor, before any subclass field initializers, so they
        // may rely only on the inflater and its context.
        mHeaderView = onCreateHeaderView(inflater);
        // The header view must implement PlusRefresh, or this cast throws.
        mRefresh = (PlusRefresh) mHeaderView;
        mRefresh.setIsHeaderOrFooter(true);
        // INVISIBLE rather than GONE keeps the header measured, so getHeight() gives its real
        // height for the pull threshold.
        mHeaderView.setVisibility(INVISIBLE);
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mLoadingView = onCreateLoadingView(inflater);
        mEmptyView = onCreateEmptyView(inflater);
        mErrorView = onCreateErrorView(inflater);
        for (View view : new View[]{mLoadingView, mEmptyView, mErrorView}) {
            view.setVisibility(GONE);
            addView(view);
        }
    }

    protected abstract View onCreateHeaderView(LayoutInflater inflater);

    protected abstract View onCreateLoadingView(LayoutInflater inflater);

    protected abstract View onCreateEmptyView(LayoutInflater inflater);

    protected abstract View onCreateErrorView(LayoutInflater inflater);

    /**
     * By default a click anywhere on the error view reaches the listener.
     */
    protected void onInitErrorListener(OnPlusErrorClickListener listener) {
        mErrorView.setOnClickListener(v -> listener.onErrorClick());
    }

    protected void onLoadingViewShow() {
        mLoadingView.setVisibility(VISIBLE);
    }

    protected void onLoadingViewHide() {
        mLoadingView.setVisibility(GONE);
    }

    /**
     * Takes the first child from the layout as the content and keeps the other views above it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The loop stops at the first child that is none of the four views; if a subclass already
        // set mContentView, nothing is searched.
        for (int i = 0; i < getChildCount() && mContentView == null; i++) {
            View child = getChildAt(i);
            if (child != mHeaderView && child != mLoadingView && child != mEmptyView && child != mErrorView) {
                mContentView = child;
            }
        }
        // bringToFront moves each view to the end of the child list, so this order leaves the
        // header topmost, then error, empty and loading, all above the content.
        mLoadingView.bringToFront();
        mEmptyView.bringToFront();
        mErrorView.bringToFront();
        mHeaderView.bringToFront();
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public View getErrorView() {
        return mErrorView;
    }

    /**
     * Puts view in place of the error view.
     */
    public void setErrorView(View view) {
        removeView(mErrorView);
        mErrorView = view;
        addView(view);
    }

    /**
     * Nothing here loads more: there is no listener for it, and every caller turns it off.
     */
    public void setLoadMoreEnabled(boolean enabled) {
    }

    public void setRefreshEnabled(boolean enabled) {
        mRefreshEnabled = enabled;
    }

    public void setOnRefreshListener(OnPlusRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnErrorListener(OnPlusErrorClickListener listener) {
        onInitErrorListener(listener);
    }

    /**
     * Get hides the error and empty views and shows the loading view. Refresh shows the header
     * refreshing, if refreshing is enabled.
     */
    @Override
    public void notifyLoading(LoadingType type) {
        if (type == LoadingType.Get) {
            mErrorView.setVisibility(GONE);
            mEmptyView.setVisibility(GONE);
            onLoadingViewShow();
        } else if (mRefreshEnabled && !mRefreshing) {
            mRefreshing = true;
            moveTo(mHeaderView.getHeight());
            mRefresh.onRelease();
        }
    }

    @Override
    public void notifySuccess() {
        showState(null);
    }

    @Override
    public void notifyError() {
        showState(mErrorView);
    }

    @Override
    public void notifyEmpty() {
        showState(mEmptyView);
    }

    /**
     * Ends loading and refreshing, and shows state (the error or empty view), or neither for null.
     */
    private void showState(View state) {
        // Only a running refresh is ended: the header is told it completed, slid out and reset, in
        // that order.
        if (mRefreshing) {
            mRefreshing = false;
            mRefresh.onComplete();
            moveTo(0);
            mRefresh.onReset();
        }
        onLoadingViewHide();
        mErrorView.setVisibility(state == mErrorView ? VISIBLE : GONE);
        mEmptyView.setVisibility(state == mEmptyView ? VISIBLE : GONE);
    }

    private void moveTo(float offset) {
        int height = mHeaderView.getHeight();
        mOffset = offset;
        // The header sits at offset minus its height: with height 120 and offset 60 it is 60 px
        // above its place, the content is 60 px down, and onPositionChange gets 0.5.
        mHeaderView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        mHeaderView.setTranslationY(offset - height);
        mContentView.setTranslationY(offset);
        // Before layout the height is 0; this check avoids dividing by it.
        if (height > 0) {
            mRefresh.onPositionChange(offset / height);
        }
    }

    private boolean canPull() {
        return mRefreshEnabled && !mRefreshing && mContentView != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        // Only a downward drag past the slop, while the content cannot scroll up any further, is
        // taken over, so ordinary scrolling stays with the content; DOWN itself is never
        // intercepted, only recorded as the origin.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop
                && !mContentView.canScrollVertically(-1);
    }

    /**
     * The content follows the finger at half its speed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mOffset == 0) {
                    mRefresh.onPrepare();
                }
                // The drag is halved: a 300 px finger move gives 150 px of offset, and upward
                // moves clamp at 0.
                moveTo(Math.max(0, (ev.getY() - mDownY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // mOffset > 0 stops a header of height 0 from counting an empty pull as far
                // enough. With height 120, an offset of 150 refreshes: notifyLoading snaps the
                // offset back to 120 and marks refreshing before the listener runs.
                if (mOffset > 0 && mOffset >= mHeaderView.getHeight()) {
                    notifyLoading(LoadingType.Refresh);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                } else {
                    moveTo(0);
                    mRefresh.onReset();
                }
                break;
        }
        // Consumes every event while pulling is possible, so the rest of the gesture and its
        // release arrive here.
        return true;
    }
}

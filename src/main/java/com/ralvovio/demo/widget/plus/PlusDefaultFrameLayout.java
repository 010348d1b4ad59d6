/*
 * Supplies this app's views to the common base frame layout. The header is a new
 * PlusRefreshHeaderView, and the loading, empty and error pages are inflated from layouts without
 * attaching them to this view. The error page's refresh button is kept so that onInitErrorListener
 * can forward clicks to the reset listener. This requires onCreateErrorView to have run first,
 * because otherwise the button field is null and no listener is set.
 */
package com.ralvovio.demo.widget.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ralvovio.common.widget.plus.OnPlusErrorClickListener;
import com.ralvovio.ui.R;

public class PlusDefaultFrameLayout extends com.ralvovio.common.widget.plus.df.PlusDefaultFrameLayout {

    /**
     * Set only in onCreateErrorView and read by onInitErrorListener.
     */
    View mBtnErrorRefresh;
    ImageView mImageLoading;

    public PlusDefaultFrameLayout(Context context) {
        super(context);
    }

    public PlusDefaultFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusDefaultFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater inflater) {
        return new PlusRefreshHeaderView(getContext());
    }

    @Override
    protected View onCreateLoadingView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.plus_page_loading, this, false);
    }

    @Override
    protected View onCreateEmptyView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.plus_page_empty, this, false);
    }

    @Override
    protected View onCreateErrorView(LayoutInflater inflater) {
        // attachToRoot false returns the inflated page itself, leaving placement to the base
        // class.
        View view = inflater.inflate(R.layout.plus_page_error, this, false);
        mBtnErrorRefresh = view.findViewById(R.id.btnRefresh);
        return view;
    }

    @Override
    protected void onInitErrorListener(OnPlusErrorClickListener resetListener) {
        // Skipped if the error page has not been created yet.
        if (mBtnErrorRefresh != null) {
            mBtnErrorRefresh.setOnClickListener(v -> resetListener.onErrorClick());
        }
    }

    /**
     * Only delegates. Unlike the recycler variant, it does not change the loading view's
     * visibility here.
     */
    @Override
    protected void onLoadingViewShow() {
        super.onLoadingViewShow();
    }

    @Override
    protected void onLoadingViewHide() {
        super.onLoadingViewHide();
    }
}

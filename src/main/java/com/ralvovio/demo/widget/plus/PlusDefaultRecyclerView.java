/*
 * Supplies this app's header, loading, empty and error views to the common base recycler view. The
 * header is a PlusRefreshHeaderView, and the three page views are inflated from layouts without
 * attaching them. The refresh button found in the error page is wired to the reset listener in
 * onInitErrorListener, which depends on onCreateErrorView having run first. The loading hooks add
 * explicit visibility changes on top of the base behaviour.
 */
package com.ralvovio.demo.widget.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvovio.common.widget.plus.OnPlusErrorClickListener;
import com.ralvovio.ui.R;

/**
 * @describe 默认的处理
 */
public class PlusDefaultRecyclerView extends com.ralvovio.common.widget.plus.df.PlusDefaultRecyclerView {

    View mBtnErrorRefresh;

    /**
     * Shorter constructors chain to the three-argument one with null attrs and style 0.
     */
    public PlusDefaultRecyclerView(Context context) {
        this(context, null);
    }

    public PlusDefaultRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlusDefaultRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View view = inflater.inflate(R.layout.plus_page_error, this, false);
        // Kept so that onInitErrorListener can attach the click handler later.
        mBtnErrorRefresh = view.findViewById(R.id.btnRefresh);
        return view;
    }

    @Override
    protected void onInitErrorListener(OnPlusErrorClickListener resetListener) {
        // A null button means the error view has not been created yet, so no listener is attached.
        if (mBtnErrorRefresh != null) {
            mBtnErrorRefresh.setOnClickListener(v -> resetListener.onErrorClick());
        }
    }

    @Override
    protected void onLoadingViewShow() {
        super.onLoadingViewShow();
        // Forces the loading view visible after the base class has handled the show.
        getLoadingView().setVisibility(VISIBLE);
    }

    @Override
    protected void onLoadingViewHide() {
        super.onLoadingViewHide();
        // GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
        getLoadingView().setVisibility(GONE);
    }

}

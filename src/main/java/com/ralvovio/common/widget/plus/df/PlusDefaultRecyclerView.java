/*
 * Supplies its own RecyclerView as the content, so the layout needs no child, and forwards layout
 * manager and adapter calls to it.
 */
package com.ralvovio.common.widget.plus.df;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The frame with a RecyclerView of its own as the content.
 */
public abstract class PlusDefaultRecyclerView extends PlusDefaultFrameLayout {

    private final RecyclerView mRecycler;

    public PlusDefaultRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecycler = new RecyclerView(context);
        // Index 0 keeps it under the header and state views; setting mContentView here makes
        // onFinishInflate skip its search.
        addView(mRecycler, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContentView = mRecycler;
    }

    public RecyclerView getRecycler() {
        return mRecycler;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        // Null until setLayoutManager has been called.
        return mRecycler.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecycler.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecycler.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecycler.setAdapter(adapter);
    }
}

package com.ralvovio.common.widget.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * An AdapterPlus with an optional header row on top, bound with a null item. Rows below it show
 * the list, so data position = adapter position - 1 when there is a header.
 */
public abstract class HeaderAdapter<T> extends AdapterPlus<T> {

    private static final int TYPE_HEADER = Integer.MIN_VALUE;

    public HeaderAdapter(Context context) {
        super(context);
    }

    public boolean isHasHeader() {
        return false;
    }

    public abstract ViewHolderPlus<T> onCreateHeaderHolder(ViewGroup parent, LayoutInflater inflater);

    public abstract ViewHolderPlus<T> onCreateItemViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    /**
     * The view type of the item at a data position.
     */
    public int getRealItemViewType(int position) {
        return 0;
    }

    private int headerCount() {
        return isHasHeader() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getList().size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : getRealItemViewType(position - headerCount());
    }

    @Override
    public ViewHolderPlus<T> onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        return viewType == TYPE_HEADER ? onCreateHeaderHolder(parent, inflater) : onCreateItemViewHolder(parent, viewType, inflater);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderPlus<T> holder, int position) {
        bind(holder, position, position < headerCount() ? null : getList().get(position - headerCount()));
    }

    /**
     * position is an adapter position: 1 puts item first under the header.
     */
    @Override
    public void insert(int position, T item) {
        getList().add(position - headerCount(), item);
        notifyItemInserted(position);
    }

    public void changeHeader() {
        if (isHasHeader()) {
            notifyItemChanged(0);
        }
    }
}

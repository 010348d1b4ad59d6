package com.ralvovio.common.widget.recyclerview.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that knows the item it shows; AdapterPlus sets it before onBinding.
 */
public class ViewHolderPlus<T> extends RecyclerView.ViewHolder {

    private T itemObject;

    public ViewHolderPlus(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public T getItemObject() {
        return itemObject;
    }

    void setItemObject(T itemObject) {
        this.itemObject = itemObject;
    }

    public void onBinding(int position, T item) {
    }
}

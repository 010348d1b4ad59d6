/*
 * Backs a RecyclerView with an ArrayList the adapter owns: each mutator changes the list, then
 * sends a notify call, and binding stores each item on its holder before onBinding. Subclasses
 * create holders through the three-argument onCreateViewHolder, which receives the lazily made
 * inflater.
 */
package com.ralvovio.common.widget.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over its own list of items. The LayoutInflater is made on first use, so the adapter
 * may be built before its activity is created.
 */
public abstract class AdapterPlus<T> extends RecyclerView.Adapter<ViewHolderPlus<T>> {

    private final Context context;
    private final List<T> list = new ArrayList<>();
    private LayoutInflater inflater;

    public AdapterPlus(Context context) {
        this.context = context;
    }

    private LayoutInflater inflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    public abstract ViewHolderPlus<T> onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    @NonNull
    @Override
    public ViewHolderPlus<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent, viewType, inflater());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderPlus<T> holder, int position) {
        bind(holder, position, list.get(position));
    }

    /**
     * Package-private so HeaderAdapter can bind its header row with a null item.
     */
    void bind(ViewHolderPlus<T> holder, int position, T item) {
        holder.setItemObject(item);
        holder.onBinding(position, item);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public View createView(@LayoutRes int layout, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent still
        // supplies the layout params.
        return inflater().inflate(layout, parent, false);
    }

    public List<T> getList() {
        // The live list itself: changes made through it need a notify call from the caller.
        return list;
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends items (nothing for null); with replace the present items go first.
     */
    public void insertRange(List<T> items, boolean replace) {
        if (replace) {
            // replace clears first, so insertRange([c], true) on [a, b] leaves [c], while false
            // gives [a, b, c].
            list.clear();
        }
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void insertRange(List<T> items) {
        insertRange(items, false);
    }

    public void insert(int position, T item) {
        // position must lie in 0..size, or ArrayList throws IndexOutOfBoundsException.
        list.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Redraws the row of item, if it is in the list.
     */
    public void change(T item) {
        // indexOf matches by equals and takes the first match, so of two equal items only the
        // earlier row is redrawn.
        int index = list.indexOf(item);
        if (index >= 0) {
            change(index);
        }
    }

    public void change(int position) {
        notifyItemChanged(position);
    }
}

/*
 * Reserves space above the items that a subclass marks as group items, and gives subclasses hooks
 * to paint group and child items. For each laid-out view, getItemOffsets maps the view's layout
 * position through isGroupItem and sets a top inset of getGroupItemHeight for group items and none
 * for others. onDraw walks the attached children and sends each one, with its bounds, to
 * drawGroupItem or drawChildItem. The item list is only used to bound positions, so it must match
 * the adapter's data; setItemList swaps it.
 */
package com.ralvovio.demo.widget.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class GroupItemDecoration<T> extends RecyclerView.ItemDecoration {

    /**
     * Only its size is read here; positions at or beyond the size get no offset and no drawing.
     */
    private List<T> itemList;

    public GroupItemDecoration(List<T> itemList) {
        this.itemList = itemList;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }

    protected List<T> getItemList() {
        return itemList;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = layoutParams.getViewLayoutPosition();
        // Out-of-range positions keep the rect as the superclass left it; with 5 items, position 5
        // returns here.
        if (position > getItemList().size() - 1 || position < 0) return;
        if (isGroupItem(position)) {
            getGroupItemOffsets(outRect);
        } else {
            getChildItemOffset(outRect);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int count = parent.getChildCount();
        // Only attached children are visited, so items that are not laid out are never drawn.
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = layoutParams.getViewLayoutPosition();
            if (position > getItemList().size() - 1 || position < 0) continue;
            if (isGroupItem(position)) {
                // The bounds are the child's own rectangle, so a header painted in the reserved
                // top inset has to draw above childTop.
                drawGroupItem(c, parent, state, position, child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            } else {
                drawChildItem(c, parent, state, position, child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
    }

    protected void getGroupItemOffsets(Rect outRect) {
        // Top inset only: a getGroupItemHeight of 48 pushes the group view down 48 pixels and
        // leaves that band free for drawGroupItem.
        outRect.set(0, getGroupItemHeight(), 0, 0);
    }

    protected void getChildItemOffset(Rect outRect) {
        outRect.set(0, 0, 0, 0);
    }

    protected void drawChildItem(Canvas c, RecyclerView parent, RecyclerView.State state, int groupPosition, int childLeft, int childTop, int childRight, int childBottom) {

    }

    protected void drawGroupItem(Canvas c, RecyclerView parent, RecyclerView.State state, int groupPosition, int childLeft, int childTop, int childRight, int childBottom) {

    }

    /**
     * The default of 0 gives group items no extra space until a subclass overrides this.
     */
    protected int getGroupItemHeight() {
        return 0;
    }

    protected abstract boolean isGroupItem(int position);

}

/*
 * Sets item offsets for a RecyclerView laid out in one line. Gaps go only before each item: start
 * for the first item and space for every other one, plus end after the last. Orientation puts that
 * pair on top and bottom, or on left and right.
 */
package com.ralvovio.common.widget.recyclerview.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space between the items of a linear list, plus space before the first item (start) and after
 * the last one (end), along the list's orientation.
 */
public class LinearItemDecoration extends RecyclerView.ItemDecoration {

    public enum Orientation {
        Vertical, Horizontal
    }

    private final int space;
    private final Orientation orientation;
    private final int start;
    private final int end;

    public LinearItemDecoration(int space) {
        this(space, Orientation.Vertical, 0, 0);
    }

    public LinearItemDecoration(int space, int start, int end) {
        this(space, Orientation.Vertical, start, end);
    }

    public LinearItemDecoration(int space, Orientation orientation, int start, int end) {
        this.space = space;
        this.orientation = orientation;
        this.start = start;
        this.end = end;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int before = position == 0 ? start : space;
        // With one item, position 0 is also the last, so that item gets both start and end. With
        // three items, space 8, start 16 and end 24, the leading gaps are 16, 8 and 8, and only
        // the third item gets 24 after it.
        int after = position == state.getItemCount() - 1 ? end : 0;
        if (orientation == Orientation.Vertical) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }
}

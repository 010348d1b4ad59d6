/*
 * Base listener for app bar offsets. It drops repeated offsets and forwards each new offset
 * together with the total scroll range. It then calls a hook when the bar is fully collapsed or
 * fully expanded; subclasses override only the hooks they need.
 */
package com.ralvovio.common.widget.listener;

import com.google.android.material.appbar.AppBarLayout;

public class SimpleAppBarLayoutOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

    private int currOffset;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // currOffset starts at 0, so a first report of 0 is dropped and onOffsetNone does not fire
        // for it.
        if (currOffset == verticalOffset) {
            return;
        }

        currOffset = verticalOffset;
        onOffsetChanged(verticalOffset, appBarLayout.getTotalScrollRange());

        // Offsets are negative when collapsing, so with a range of 200 an offset of -200 counts as
        // fully collapsed.
        if (Math.abs(currOffset) == appBarLayout.getTotalScrollRange()) {
            //折叠完毕
            onOffsetTotal();
        } else if (currOffset == 0) {
            //展开
            onOffsetNone();
        }
    }

    protected void onOffsetTotal() {
    }

    protected void onOffsetNone() {
    }

    protected void onOffsetChanged(int verticalOffset, int scrollRange) {
    }
}

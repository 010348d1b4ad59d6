/*
 * Sizes a recycler's empty, error and loading views to fill the screen from the recycler's top
 * edge down. It reads the recycler's on-screen position and subtracts its y coordinate from the
 * screen height. Each view is resized only if present. A null recycler makes the call a no-op.
 */
package com.ralvovio.demo.widget.plus;

import com.ralvovio.common.utils.DeviceHelper;
import com.ralvovio.common.utils.ViewLayoutUtils;

public class PlusRecyclerLoadingResizeHelper {

    /**
     * Read once when the class loads, so later changes to screen height are not picked up.
     */
    private static final int SCREEN_HEIGHT = DeviceHelper.getScreenHeight();

    public static void updateRecyclerLayout(PlusDefaultRecyclerView recycler) {
        if (recycler == null) return;
        int[] location = new int[2];
        recycler.getLocationOnScreen(location);
        // For example, a screen height of 2000 px with the recycler's top at y 300 gives 1700 px.
        int height = SCREEN_HEIGHT - location[1];
        if (recycler.getEmptyView() != null) {
            ViewLayoutUtils.updateLayoutHeight(recycler.getEmptyView(), height);
        }
        if (recycler.getErrorView() != null) {
            ViewLayoutUtils.updateLayoutHeight(recycler.getErrorView(), height);
        }
        if (recycler.getLoadingView() != null) {
            ViewLayoutUtils.updateLayoutHeight(recycler.getLoadingView(), height);
        }
    }


}

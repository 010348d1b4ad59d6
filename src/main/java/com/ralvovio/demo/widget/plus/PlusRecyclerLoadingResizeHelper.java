package com.ralvovio.demo.widget.plus;

import com.ralvovio.common.utils.DeviceHelper;
import com.ralvovio.common.utils.ViewLayoutUtils;

/**
 * Sizes the placeholder views to fill the screen below the list.
 */
public class PlusRecyclerLoadingResizeHelper {

    /**
     * Read once when the class loads; later screen size changes are not picked up.
     */
    private static final int SCREEN_HEIGHT = DeviceHelper.getScreenHeight();

    public static void updateRecyclerLayout(PlusDefaultRecyclerView mRecycler) {
        if (mRecycler == null) return;
        int[] location = new int[2];
        mRecycler.getLocationOnScreen(location);
        // Example: screen 1920 px, list top at y = 240 gives placeholders 1680 px tall.
        int height = SCREEN_HEIGHT - location[1];
        if (mRecycler.getEmptyView() != null) {
            ViewLayoutUtils.updateLayoutHeight(mRecycler.getEmptyView(), height);
        }
        if (mRecycler.getErrorView() != null) {
            ViewLayoutUtils.updateLayoutHeight(mRecycler.getErrorView(), height);
        }
        if (mRecycler.getLoadingView() != null) {
            ViewLayoutUtils.updateLayoutHeight(mRecycler.getLoadingView(), height);
        }
    }


}

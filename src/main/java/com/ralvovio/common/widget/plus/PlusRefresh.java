package com.ralvovio.common.widget.plus;

/**
 * A pull-to-refresh header, told how the pull goes.
 */
public interface PlusRefresh {
    /**
     * A pull starts.
     */
    void onPrepare();

    /**
     * The header is back out of sight.
     */
    void onReset();

    /**
     * Released far enough: refreshing starts.
     */
    void onRelease();

    /**
     * Refreshing ends.
     */
    void onComplete();

    /**
     * The pulled distance as a share of the header's height (1 = far enough to refresh).
     */
    void onPositionChange(float currentPercent);

    void setIsHeaderOrFooter(boolean isHeaderOrFooter);
}

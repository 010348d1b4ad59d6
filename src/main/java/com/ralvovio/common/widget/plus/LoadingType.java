package com.ralvovio.common.widget.plus;

/**
 * Get: a first or repeated load that shows the loading view. Refresh: a reload that shows the
 * refresh header over the present content.
 */
public enum LoadingType {
    Get, Refresh
}

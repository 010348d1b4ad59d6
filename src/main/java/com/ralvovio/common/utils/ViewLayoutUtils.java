/*
 * Sets a view's layout height in pixels; the view must already have layout params, as one added to
 * a parent does.
 */
package com.ralvovio.common.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewLayoutUtils {

    public static void updateLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}

// Stand-in for Google Mobile Ads' MediaView: a plain FrameLayout where a native ad's media would go.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }
}

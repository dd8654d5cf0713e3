package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

/**
 * The picker's sliding selection panel: the served sliding-up-panel library's layout.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Public, so the activity that handles a configuration change itself can pass it on. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }
}

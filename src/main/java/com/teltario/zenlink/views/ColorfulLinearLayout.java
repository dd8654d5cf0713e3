/*
 * Wraps an activity's content in a vertical layout whose first child is a coloured strip as tall
 * as the status bar. setContentView builds that wrapper and inflates the given layout under the
 * strip. changeStatusBarColor later finds the wrapper as the first child of android.R.id.content
 * and recolours the strip, so it only has an effect after setContentView has installed the
 * wrapper.
 */
package com.teltario.zenlink.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.teltario.zenlink.utils.Utils;

/**
 * Vertical root that puts a status-bar-high strip of one colour above an activity's layout. The
 * window draws under a translucent status bar, so the strip gives the bar its colour.
 */
public class ColorfulLinearLayout extends LinearLayout {

    private final View mStatusBarView;

    public ColorfulLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mStatusBarView = new View(context);
        // The strip is added first, so children inflated later stack below it in the vertical
        // order.
        addView(mStatusBarView, ViewGroup.LayoutParams.MATCH_PARENT, Utils.getStatusBarHeight(context));
    }

    public static void setContentView(Activity activity, int layoutResId, int colorResId) {
        // Without this flag the window would not draw under the status bar, and the strip would
        // sit below the bar as a plain band.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ColorfulLinearLayout root = new ColorfulLinearLayout(activity);
        root.mStatusBarView.setBackgroundColor(activity.getResources().getColor(colorResId));
        activity.getLayoutInflater().inflate(layoutResId, root, true);
        activity.setContentView(root);
    }

    public static void changeStatusBarColor(Activity activity, int colorResId) {
        View content = activity.findViewById(android.R.id.content);
        // Comes out null, and the method does nothing, when the activity's content was not set
        // through setContentView above.
        View root = content instanceof ViewGroup ? ((ViewGroup) content).getChildAt(0) : null;
        if (root instanceof ColorfulLinearLayout) {
            ((ColorfulLinearLayout) root).mStatusBarView
                    .setBackgroundColor(activity.getResources().getColor(colorResId));
        }
    }
}

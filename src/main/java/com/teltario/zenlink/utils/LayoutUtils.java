/*
 * Sorts the screen into three size modes by its shortest side, then derives a grid cell width from
 * that mode and the current orientation.
 */
package com.teltario.zenlink.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class LayoutUtils {

    /**
     * The last shortest-side value computed by getMode, shared across all calls.
     */
    private static int minDpi;

    public static int getMode(Context context) {
        // 1002: phone, 1001: 7 inch tablet, 1000: large tablet
        int mode = 1002;

        DisplayMetrics mDm = new DisplayMetrics();
        WindowManager mWm = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        mWm.getDefaultDisplay().getMetrics(mDm);
        // Pixels divided by scaledDensity give the size in scaled units, and the smaller side
        // picks the mode. Example: 1080x1920 px at scaledDensity 3.0 gives 360x640; the minimum is
        // 360, so the mode is phone, 1002.
        int widthDpi = (int) (mDm.widthPixels / mDm.scaledDensity);
        int heightDpi = (int) (mDm.heightPixels / mDm.scaledDensity);

        minDpi = widthDpi;
        if (heightDpi < minDpi) {
            minDpi = heightDpi;
        }
        if (minDpi <= 360) { // phone
            Log.d("LayoutUtils", "phone mode");
        } else if (minDpi <= 420) { // Nexus5X
            Log.d("LayoutUtils", "Nexus5X");
        } else if (minDpi <= 600) { // tablet 7 inch
            Log.d("LayoutUtils", "7 inch mode");
            mode = 1001;
        } else { // tablet
            Log.d("LayoutUtils", "tablet mode");
            mode = 1000;
        }

        return mode;
    }

    public static int getGridWidth(Context context, int screenWidth, int mode) {

        int orientation = context.getResources().getConfiguration().orientation;
        // Columns are 2, 3 or 4 in portrait and 3, 4 or 5 in landscape for modes 1002, 1001 and
        // 1000; an unknown mode or any other orientation keeps 2. Example: a 1080 px wide phone in
        // landscape gives 1080 / 3 = 360, and integer division drops any remainder.
        int columnNum = 2;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            switch (mode) {
                case 1000:
                    columnNum = 4;
                    break;
                case 1001:
                    columnNum = 3;
                    break;
                case 1002:
                    columnNum = 2;
                    break;
            }
        }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            switch (mode) {
                case 1000:
                    columnNum = 5;
                    break;
                case 1001:
                    columnNum = 4;
                    break;
                case 1002:
                    columnNum = 3;
                    break;
            }
        }

        return screenWidth / columnNum;
    }
}

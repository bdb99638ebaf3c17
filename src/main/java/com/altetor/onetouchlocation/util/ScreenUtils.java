/*
 * Reads the context's display metrics, giving the display height and a pixel-to-dp conversion.
 */
package com.altetor.onetouchlocation.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Height of the display in pixels.
     */
    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int pxToDp(int px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The division is in float, then rounded: 300 px at density 2.75 gives 109.09, so 109 dp.
        return Math.round(px / metrics.density);
    }
}

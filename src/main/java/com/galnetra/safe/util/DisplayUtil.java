/*
 * Gives the screen height in pixels from the context's display metrics.
 */
package com.galnetra.safe.util;

import android.content.Context;

public class DisplayUtil {

    /** Screen height in pixels. */
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

package com.pelvizo.libs.pos2.utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * Drops the pressed, focused and other states of the drawable; a view without one passes null.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(new int[0]);
        }
    }
}

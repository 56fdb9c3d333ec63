package com.pelvizo.libs.pos2.utils;

import android.view.View;

public class ViewUtils {

    /**
     * Whether the point, in the coordinates of the view's parent, lies inside the view.
     */
    public static boolean hitTest(View v, int x, int y) {
        return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }
}

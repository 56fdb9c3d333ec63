/*
 * Turns the saved cache location setting into a size.
 */
package com.pelvizo.libs.pos2.utils;

import android.content.Context;

import com.pelvizo.libs.pos2.prefs.AppPreferences;

public class PickerUtils {

    public static int getSavedCacheLocation(Context context) {
        int cacheSize = 200;
        AppPreferences prefs = new AppPreferences(context);
        // A stored 0 gives 200, 1 gives 100 and 2 gives 300; any other value keeps the initial
        // 200.
        switch (prefs.getCacheLocation()) {
            case 0: {
                cacheSize = 200;
            }
            break;
            case 1: {
                cacheSize = 100;
            }
            break;
            case 2: {
                cacheSize = 300;
            }
            break;
        }
        return cacheSize;
    }

}

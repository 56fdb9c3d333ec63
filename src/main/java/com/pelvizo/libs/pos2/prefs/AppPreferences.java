/*
 * Wraps a private SharedPreferences file that holds one integer, the cache location, which
 * PickerUtils turns into a size.
 */
package com.pelvizo.libs.pos2.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String PREFS_FILE = "app_prefs";
    private static final String KEY_CACHE_LOCATION = "key_cache_location";

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public void setCacheLocation(int cacheLocation) {
        // commit() writes synchronously before returning.
        this.prefs.edit().putInt(KEY_CACHE_LOCATION, cacheLocation).commit();
    }

    public int getCacheLocation() {
        // Returns 0 when nothing has been saved yet.
        return this.prefs.getInt(KEY_CACHE_LOCATION, 0);
    }

}

/*
 * Wraps android.util.Log at five levels and forwards each message only when LOG is true; with LOG
 * set to false, as here, every call does nothing.
 */
package com.pelvizo.libs.pos2;

import android.util.Log;

public class DLog {

    static final boolean LOG = false;


    public static void i(String tag, String string) {
        if (LOG) Log.i(tag, string);
    }
    public static void e(String tag, String string) {
        if (LOG) Log.e(tag, string);
    }
    public static void d(String tag, String string) {
        if (LOG) Log.d(tag, string);
    }
    public static void v(String tag, String string) {
        if (LOG) Log.v(tag, string);
    }
    public static void w(String tag, String string) {
        if (LOG) Log.w(tag, string);
    }
}

// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): releasing wrapper
// adapters. The stand-in wraps no adapter, so there is nothing to release; null is accepted.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;

public final class WrapperAdapterUtils {
    private WrapperAdapterUtils() {
    }

    public static void releaseAll(RecyclerView.Adapter adapter) {
    }
}

/*
 * A fragment that inflates one layout whose resource id travels in its arguments, so the framework
 * can recreate it with the same layout after a configuration change.
 */
package com.pelvizo.libs.pos2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A slide of the first-run setup that shows the given layout.
 */
public class Slide extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Use this factory rather than the constructor: a Slide built without the bundle has null
     * arguments in onCreateView.
     */
    public static Slide newInstance(int layoutResId) {
        Slide slide = new Slide();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }
}

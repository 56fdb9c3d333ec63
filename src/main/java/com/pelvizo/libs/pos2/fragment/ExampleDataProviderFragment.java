package com.pelvizo.libs.pos2.fragment;

import android.support.v4.app.Fragment;

import com.pelvizo.libs.pos2.data.AbstractDataProvider;

/**
 * Keeps the reorder demo's data provider; it has no view. Nothing hands it a provider: the list
 * fragment reads the products from the store, so getDataProvider answers null.
 */
public class ExampleDataProviderFragment extends Fragment {

    private AbstractDataProvider mDataProvider;

    public AbstractDataProvider getDataProvider() {
        return mDataProvider;
    }
}

/*
 * Hosts a view-less data provider fragment and a RecyclerListViewFragment in R.id.container, and
 * exposes the provider through getDataProvider. Both fragments are added only on first creation;
 * after recreation the fragment manager restores them under the same tags, and adding them again
 * would create duplicates.
 */
package com.pelvizo.libs.pos2.demo_d_on_longpress;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.data.AbstractDataProvider;
import com.pelvizo.libs.pos2.fragment.ExampleDataProviderFragment;

public class DragOnLongPressExampleActivity extends AppCompatActivity {

    /**
     * Used both when adding the provider fragment and when looking it up, so the two must match.
     */
    private static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";
    private static final String FRAGMENT_LIST_VIEW = "list view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        if (savedInstanceState == null) {

            // Added without a container, so this fragment holds data but no view.
            getSupportFragmentManager().beginTransaction()
                    .add(new ExampleDataProviderFragment(), FRAGMENT_TAG_DATA_PROVIDER)
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RecyclerListViewFragment(), FRAGMENT_LIST_VIEW)
                    .commit();

        }
    }

    public AbstractDataProvider getDataProvider() {
        ExampleDataProviderFragment fragment = (ExampleDataProviderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
        // commit() only schedules the transaction, so this lookup finds the fragment only after
        // the transaction has executed.
        return fragment.getDataProvider();
    }
}

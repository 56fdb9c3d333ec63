/*
 * A fragment with no state or logic of its own; its whole view is inflated from the
 * printer_wizard_1 layout.
 */
package com.pelvizo.libs.pos2.printer_wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvizo.libs.pos2.R;

public class PrinterWizard1 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to container to the fragment manager.
        return inflater.inflate(R.layout.printer_wizard_1, container, false);
    }
}

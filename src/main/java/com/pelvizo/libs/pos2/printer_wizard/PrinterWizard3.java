/*
 * Fragment for one printer wizard step. onCreateView inflates the activity_print_wizard_2 layout
 * and keeps references to its container, two radio groups and an active checkbox. These fields are
 * null until onCreateView has run.
 */
package com.pelvizo.libs.pos2.printer_wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pelvizo.libs.pos2.R;

public class PrinterWizard3 extends Fragment {

    private RadioGroup clip_to;
    private RadioGroup printer_amount_char_on_line;
    private CheckBox active;
    private LinearLayout layoutContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.activity_print_wizard_2, container, false);
        this.layoutContainer = (LinearLayout) view.findViewById(R.id.printer_wizard1);
        this.clip_to = (RadioGroup) view.findViewById(R.id.clip_to);
        this.printer_amount_char_on_line = (RadioGroup) view.findViewById(R.id.printer_amount_char_on_line);
        this.active = (CheckBox) view.findViewById(R.id.active);
        return view;
    }
}

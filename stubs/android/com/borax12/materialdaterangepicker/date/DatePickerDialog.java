// Stand-in for materialdaterangepicker (not served): a framework DialogFragment with two framework
// DatePickers, the start (tag "start") and the end (tag "end"), both set to the given date; OK calls
// the listener back with the start and end chosen (months 0-based), Cancel calls nothing.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Both pickers sit stacked in one scrolling column under fixed text labels. The library instead
 * shows the start and the end on separate tabs of its own Material calendar view. Listener,
 * arguments and OK handling otherwise follow the header above.
 */
public class DatePickerDialog extends DialogFragment {
    private OnDateSetListener listener;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putIntArray("date", new int[] {year, monthOfYear, dayOfMonth});
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("date");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker start = addPicker(layout, "Od", "start", date);
        final DatePicker end = addPicker(layout, "Do", "end", date);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start.clearFocus();
                        end.clearFocus();
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, start.getYear(), start.getMonth(), start.getDayOfMonth(),
                                    end.getYear(), end.getMonth(), end.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private DatePicker addPicker(LinearLayout layout, String label, String tag, int[] date) {
        TextView title = new TextView(getActivity());
        title.setText(label);
        layout.addView(title);
        DatePicker picker = new DatePicker(getActivity());
        picker.setTag(tag);
        picker.updateDate(date[0], date[1], date[2]);
        layout.addView(picker);
        return picker;
    }
}

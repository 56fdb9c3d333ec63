// Stand-in for materialdaterangepicker (not served): a framework DialogFragment with two framework
// TimePickers, the start (tag "start") and the end (tag "end"), both set to the given time; OK calls
// the listener back with the start and end chosen (view null), Cancel calls nothing.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Both pickers sit stacked in one scrolling column under fixed text labels. The library instead
 * shows the start and the end on separate tabs of its own radial clock view. The is24HourMode
 * argument is saved in the arguments and applied to both framework pickers alike.
 */
public class TimePickerDialog extends DialogFragment {
    private OnTimeSetListener listener;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putIntArray("time", new int[] {hourOfDay, minute});
        args.putBoolean("is24HourMode", is24HourMode);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] time = getArguments().getIntArray("time");
        boolean is24HourMode = getArguments().getBoolean("is24HourMode");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TimePicker start = addPicker(layout, "Od", "start", time, is24HourMode);
        final TimePicker end = addPicker(layout, "Do", "end", time, is24HourMode);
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
                            listener.onTimeSet(null, start.getCurrentHour(), start.getCurrentMinute(),
                                    end.getCurrentHour(), end.getCurrentMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private TimePicker addPicker(LinearLayout layout, String label, String tag, int[] time, boolean is24HourMode) {
        TextView title = new TextView(getActivity());
        title.setText(label);
        layout.addView(title);
        TimePicker picker = new TimePicker(getActivity());
        picker.setTag(tag);
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(time[0]);
        picker.setCurrentMinute(time[1]);
        layout.addView(picker);
        return picker;
    }
}

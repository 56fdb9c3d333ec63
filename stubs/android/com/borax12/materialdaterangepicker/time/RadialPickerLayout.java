// Stand-in for materialdaterangepicker (not served): the time picker view type only; the stand-in
// TimePickerDialog passes null for it.
package com.borax12.materialdaterangepicker.time;

public class RadialPickerLayout {
}

/*
 * Formats chart Y-axis numbers as amounts with digit grouping and exactly one decimal place, then
 * appends a fixed currency suffix.
 */
package com.pelvizo.libs.pos2.model;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;

    public MyYAxisValueFormatter () {
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // The pattern rounds half-even, so 1234.56f becomes 1,234.6 plus the suffix, with
        // separators taken from the default locale.
        return mFormat.format(value) + " Kč";
    }
}

// Stand-in for MPAndroidChart (not served): the Y axis type only.
package com.github.mikephil.charting.components;

public class YAxis {
}

// Stand-in for the FTDI D2xx USB driver (a device, not served): the USB scale. No device is
// attached until a run attaches a scale (run-side attachScale, setScaleWeight, detachScale).
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {
    private static final D2xxManager INSTANCE = new D2xxManager();
    private static Object scale; // the attached scale, null = none
    private static double weight; // kg

    private D2xxManager() {
    }

    public static D2xxManager getInstance(Context context) {
        return INSTANCE;
    }

    // The number of attached devices.
    public synchronized int createDeviceInfoList(Context context) {
        return scale == null ? 0 : 1;
    }

    // The attached device at index, opened; null when there is none.
    public synchronized FT_Device openByIndex(Context context, int index) {
        return scale != null && index == 0 ? new FT_Device(scale) : null;
    }

    static synchronized boolean attached(Object device) {
        return device == scale;
    }

    static synchronized double weight() {
        return weight;
    }

    // Run-side: attaches a scale weighing 0 kg (a device opened before is not this one).
    public static synchronized void attachScale() {
        scale = new Object();
        weight = 0;
    }

    // Run-side: what is on the scale, in kg.
    public static synchronized void setScaleWeight(double kg) {
        weight = kg;
    }

    // Run-side: unplugs the scale; a device opened on it is closed.
    public static synchronized void detachScale() {
        scale = null;
    }
}

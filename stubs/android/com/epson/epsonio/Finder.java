// Stand-in for the Epson ePOS-Print SDK (a device, not served): printer discovery. A discovery
// finds the devices that a run has plugged in (run-side plugIn/unplugAll/getPluggedIn).
package com.epson.epsonio;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Finder {
    private static final List<DeviceInfo> plugged = new ArrayList<DeviceInfo>();
    private static int discovering; // device type being discovered, 0 = none

    private Finder() {
    }

    public static synchronized void start(Context context, int deviceType, String option) throws EpsonIoException {
        if (deviceType <= 0) {
            throw new EpsonIoException(1, "Unknown device type " + deviceType);
        }
        discovering = deviceType;
    }

    public static synchronized void stop() throws EpsonIoException {
        discovering = 0;
    }

    // The devices of the running discovery's type; none when no discovery runs. The filter is not applied.
    public static synchronized DeviceInfo[] getDeviceInfoList(int filter) throws EpsonIoException {
        List<DeviceInfo> found = new ArrayList<DeviceInfo>();
        for (DeviceInfo device : plugged) {
            if (device.getDeviceType() == discovering) {
                found.add(device);
            }
        }
        return found.toArray(new DeviceInfo[0]);
    }

    // Run-side: plugs a printer in (a network printer is type 257).
    public static synchronized void plugIn(DeviceInfo device) {
        plugged.add(device);
    }

    // Run-side: unplugs every printer and ends discovery.
    public static synchronized void unplugAll() {
        plugged.clear();
        discovering = 0;
    }

    // Run-side (and Print's): the plugged-in devices.
    public static synchronized List<DeviceInfo> getPluggedIn() {
        return new ArrayList<DeviceInfo>(plugged);
    }
}

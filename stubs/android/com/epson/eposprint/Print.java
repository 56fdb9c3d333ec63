// Stand-in for the Epson ePOS-Print SDK (a device, not served): a printer connection. openPrinter
// opens only a printer that a run has plugged in (epsonio.Finder.plugIn); sendData keeps each job's
// text as the printer's paper, which a run reads with the run-side getPaper/clearPaper.
package com.epson.eposprint;

import android.content.Context;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;

import java.util.ArrayList;
import java.util.List;

public class Print {
    private static final List<String[]> paper = new ArrayList<String[]>(); // {deviceName, text}
    private String deviceName; // null while closed
    private int finderType;

    public Print(Context context) {
    }

    // deviceType 0 = network, 1 = Bluetooth, 2 = USB: Finder's type minus 257.
    public synchronized void openPrinter(int deviceType, String deviceName, int enabled, int interval, int timeout)
            throws EposException {
        if (this.deviceName != null) {
            throw new EposException(2, "Printer already open");
        }
        if (!pluggedIn(deviceType + 257, deviceName)) {
            throw new EposException(1, "No printer at " + deviceName);
        }
        this.deviceName = deviceName;
        this.finderType = deviceType + 257;
    }

    public synchronized void sendData(Builder builder, int timeout, int[] status) throws EposException {
        if (builder == null || status == null || status.length == 0) {
            throw new EposException(3, "Bad parameter");
        }
        if (deviceName == null) {
            throw new EposException(2, "Printer not open");
        }
        if (!pluggedIn(finderType, deviceName)) {
            throw new EposException(1, "Printer " + deviceName + " disconnected");
        }
        synchronized (paper) {
            paper.add(new String[] {deviceName, builder.text()});
        }
        status[0] = 0;
    }

    public synchronized void closePrinter() throws EposException {
        if (deviceName == null) {
            throw new EposException(2, "Printer not open");
        }
        deviceName = null;
    }

    private static boolean pluggedIn(int finderType, String deviceName) {
        for (DeviceInfo device : Finder.getPluggedIn()) {
            if (device.getDeviceType() == finderType && device.getDeviceName().equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    // Run-side: the text of every job sent, oldest first.
    public static List<String> getPaper() {
        return getPaper(null);
    }

    // Run-side: the jobs sent to one printer (by device name), oldest first; null = every printer.
    public static List<String> getPaper(String deviceName) {
        List<String> jobs = new ArrayList<String>();
        synchronized (paper) {
            for (String[] job : paper) {
                if (deviceName == null || job[0].equals(deviceName)) {
                    jobs.add(job[1]);
                }
            }
        }
        return jobs;
    }

    // Run-side: tears off the paper.
    public static void clearPaper() {
        synchronized (paper) {
            paper.clear();
        }
    }
}

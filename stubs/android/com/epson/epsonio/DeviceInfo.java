// Stand-in for the Epson ePOS-Print SDK (a device, not served): one printer that discovery found.
// A run makes one and plugs it in with Finder.plugIn; deviceType is Finder's type (257 network,
// 259 USB; openPrinter's type + 257), deviceName the address the printer is opened by.
package com.epson.epsonio;

public class DeviceInfo {
    private final int deviceType;
    private final String printerName;
    private final String deviceName;
    private final String macAddress;

    // Run-side.
    public DeviceInfo(int deviceType, String printerName, String deviceName, String macAddress) {
        this.deviceType = deviceType;
        this.printerName = printerName;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
    }

    // Run-side.
    public int getDeviceType() {
        return deviceType;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }
}

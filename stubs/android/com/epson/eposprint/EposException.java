// Stand-in for the Epson ePOS-Print SDK (a device, not served): a printing error. Error status
// 1 = the printer is not connected (not plugged in), 2 = the printer is not open or already open,
// 3 = a bad parameter; the printer and battery statuses are 0.
package com.epson.eposprint;

public class EposException extends Exception {
    private final int errorStatus;

    public EposException(int errorStatus, String message) {
        super(message);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getPrinterStatus() {
        return 0;
    }

    public int getBatteryStatus() {
        return 0;
    }
}

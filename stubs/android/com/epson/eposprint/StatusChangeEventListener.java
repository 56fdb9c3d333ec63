// Stand-in for the Epson ePOS-Print SDK (a device, not served): printer status events.
package com.epson.eposprint;

public interface StatusChangeEventListener {
    void onStatusChangeEvent(String deviceName, int status);
}

// Stand-in for the Epson ePOS-Print SDK (a device, not served): printer battery events.
package com.epson.eposprint;

public interface BatteryStatusChangeEventListener {
    void onBatteryStatusChangeEvent(String deviceName, int battery);
}

// Stand-in for the FTDI D2xx USB driver (a device, not served): an opened USB scale. Each request
// written (any bytes) makes the scale answer one ASCII line with the current weight in kg, three
// decimals and a dot, e.g. "1.250\r\n"; getQueueStatus says how many answer bytes wait and read
// takes them (without waiting).
package com.ftdi.j2xx;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FT_Device {
    private final Object scale;
    private final StringBuilder queue = new StringBuilder();

    FT_Device(Object scale) {
        this.scale = scale;
    }

    public synchronized boolean isOpen() {
        return D2xxManager.attached(scale);
    }

    // The number of bytes written, -1 when not open.
    public synchronized int write(byte[] data) {
        if (!isOpen()) {
            return -1;
        }
        queue.append(String.format(Locale.US, "%.3f\r\n", D2xxManager.weight()));
        return data.length;
    }

    // The number of bytes waiting to be read, -1 when not open.
    public synchronized int getQueueStatus() {
        return isOpen() ? queue.length() : -1;
    }

    // Reads up to length waiting bytes into data; the number read, -1 when not open.
    public synchronized int read(byte[] data, int length) {
        if (!isOpen()) {
            return -1;
        }
        int count = Math.min(Math.min(length, data.length), queue.length());
        byte[] bytes = queue.substring(0, count).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, data, 0, count);
        queue.delete(0, count);
        return count;
    }
}

package com.pelvizo.libs.pos2.bluetoothlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth receipt printer: lists the paired devices, connects to one over RFCOMM (the serial
 * port profile) and sends it raw ESC/POS bytes. One connection is kept for the whole app.
 */
public final class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final BluetoothHelper INSTANCE = new BluetoothHelper();

    private BluetoothSocket socket;

    private BluetoothHelper() {
    }

    public static BluetoothHelper instance() {
        return INSTANCE;
    }

    /**
     * The paired devices sorted by name, then address, so that an index stays valid between calls;
     * empty when the terminal has no Bluetooth or may not list its devices.
     */
    public List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return devices;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                devices.addAll(bonded);
            }
            Collections.sort(devices, new Comparator<BluetoothDevice>() {
                @Override
                public int compare(BluetoothDevice a, BluetoothDevice b) {
                    int byName = String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
                    return byName != 0 ? byName : a.getAddress().compareTo(b.getAddress());
                }
            });
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to list paired devices", e);
            devices.clear();
        }
        return devices;
    }

    /**
     * Connects to the device's serial port and keeps the connection for sendData, in place of the
     * one kept before. Returns false when the connection fails; nothing is connected then.
     */
    public synchronized boolean connectTo(BluetoothDevice device) {
        BluetoothSocket connecting = null;
        try {
            connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
            if (!connecting.isConnected()) {
                connecting.connect();
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot connect to " + device.getAddress(), e);
            close(connecting);
            connecting = null;
        }
        if (socket != connecting) {
            close(socket);
        }
        socket = connecting;
        return socket != null;
    }

    /**
     * Writes the bytes to the connected device. Throws IllegalStateException when nothing is
     * connected and a RuntimeException around the IOException when the write fails.
     */
    public synchronized void sendData(byte[] data) {
        if (socket == null) {
            throw new IllegalStateException("No Bluetooth printer connected");
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new RuntimeException("Cannot send to the Bluetooth printer", e);
        }
    }

    /** Closes the connection kept, if any. */
    public synchronized void disconnect() {
        close(socket);
        socket = null;
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close the connection", e);
            }
        }
    }
}

// Part of the BluetoothKit replacement, over android.bluetooth.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * Copies the device's name and address once, at construction.
 */
public class SearchResult {
    private final String name;
    private final String address;

    public SearchResult(BluetoothDevice device) {
        name = device.getName();
        address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}

// Part of the BluetoothKit replacement, over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BleConnectResponse {
    void onResponse(int code, List<BluetoothGattService> services);
}

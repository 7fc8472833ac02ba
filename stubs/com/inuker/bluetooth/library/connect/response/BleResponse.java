// Part of the BluetoothKit replacement, over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleResponse {
    void onResponse(int code);
}

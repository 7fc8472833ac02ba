// Part of the BluetoothKit replacement, over android.bluetooth.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    /** The duration in ms of each BLE scan, in the order they run. */
    public final List<Integer> scans = new ArrayList<>();

    public static class Builder {
        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                request.scans.add(duration);
            }
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}

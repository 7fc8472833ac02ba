/*
 * Lazily creates one BleManager for the process and holds a single BluetoothClient on it.
 * getClient returns null until init has been given a Context. Each later init call replaces the
 * client for every caller.
 */
package com.mx.valleria.plugin;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

public class BleManager {
    private static BleManager manager;
    private BluetoothClient mClient;


    private BleManager() {

    }

    public static BleManager getInstance() {
        return BleManagerHolder.getBleManager();
    }

    static class BleManagerHolder {
        public static BleManager getBleManager() {
            if (manager == null) {
                manager = new BleManager();
            }
            return manager;
        }
    }

    /**
     * Builds a new client on every call, so code that cached the old one from getClient keeps a
     * different instance.
     */
    public void init(Context context) {
        mClient = new BluetoothClient(context);
    }

    public BluetoothClient getClient() {
        return mClient;
    }
}

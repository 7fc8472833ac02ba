/*
 * Writes error messages to Android's log under one fixed tag.
 */
package com.mx.valleria.plugin;

import android.util.Log;

public class Lg {
    private static final String TAG = "BluetoothPlugin";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

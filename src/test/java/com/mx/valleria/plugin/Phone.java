/*
 * Builds a Robolectric phone with one peripheral, starts the plug-in named in the app's
 * registration file, and plays the page that receives its callbacks. Every connectGatt to the
 * peripheral discovers its one service and reports a connection. call only invokes an action,
 * leaving main-thread work queued. run then advances virtual time, feeding the device to active LE
 * scans and playing written values back as characteristic changes.
 */
package com.mx.valleria.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * The phone and the one peripheral in reach, made of Robolectric's shadows (see README), with the
 * plug-in started from its registration as the 5+ runtime does. It is the page too.
 */
public class Phone implements IWebview {
    public static final String MAC = "C4:7C:8D:6A:3E:01";
    public static final String NAME = "Valleria-BLE";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTER = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Matches the descriptor UUID the BluetoothClient stub writes to subscribe; without it,
     * subscribing finds no descriptor and fails.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The longest slice of virtual time run advances at once, so scans and play-backs are served
     * every 100 ms.
     */
    private static final long STEP = 100;

    public final List<String> callbacks = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final BluetoothDevice device = adapter.getRemoteDevice(MAC);
    /**
     * This same object sits in the GATT's service, so the plug-in's writes land in its value,
     * which run compares against.
     */
    public final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTER,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final StandardFeature plugin;
    /**
     * The last written array already played back, compared by identity so that each write gives
     * one change.
     */
    private byte[] echoed;

    public Phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(device).setName(NAME);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Runs on each connectGatt to this device, retries and reconnects included.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            shadowOf(gatt).notifyConnection(MAC);
        });

        // The value attribute of the first feature element is taken as the plug-in's class name.
        Element feature = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(app.getAssets().open("data/dcloud_properties.xml")).getElementsByTagName("feature").item(0);
        plugin = (StandardFeature) Class.forName(feature.getAttribute("value")).newInstance();
        plugin.init(new AbsMgr(), app.getPackageName());
        plugin.onStart(app, null, new String[0]);
    }

    public void call(String action, String args) throws Exception {
        // The action must be a public method taking (IWebview, JSONArray); its exceptions come
        // wrapped in InvocationTargetException.
        plugin.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(plugin, this, new JSONArray(args));
    }

    public void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[0]);
            }
            for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                byte[] written = shadowOf(gatt).getLatestWrittenBytes();
                if (written != null && written == characteristic.getValue() && written != echoed) {
                    echoed = written;
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
            // Idles the remaining time in steps of at most STEP and never negative. run(250) idles
            // 100, 100 and 50 ms; run(0) idles one step of 0, which runs the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, Math.min(STEP, end - SystemClock.uptimeMillis())), TimeUnit.MILLISECONDS);
        } while (SystemClock.uptimeMillis() < end);
    }

    @Override
    public void onCallback(String callbackId, int status, String message, boolean keepCallback) {
        // For example, a successful connect answer with message OK that drops the callback becomes
        // "c1 OK OK false".
        callbacks.add(callbackId + " " + (status == JSUtil.OK ? "OK" : "ERROR") + " " + message + " " + keepCallback);
    }
}

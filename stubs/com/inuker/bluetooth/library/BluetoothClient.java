// A small replacement for BluetoothKit's client with only the members that this plug-in calls;
// it does the work over android.bluetooth and answers every response on the main thread.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = -1;
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 32;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, BleConnectStatusListener> statusListeners = new HashMap<>();
    private final Map<BluetoothStateListener, BroadcastReceiver> stateReceivers = new HashMap<>();
    private SearchResponse searchResponse;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private Runnable scanEnd;

    public BluetoothClient(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBleSupported() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOpened() {
        return adapter.isEnabled();
    }

    public void openBluetooth() {
        adapter.enable();
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        searchResponse = response;
        response.onSearchStarted();
        scan(request.scans.iterator());
    }

    private void scan(Iterator<Integer> scans) {
        SearchResponse response = searchResponse;
        if (!scans.hasNext()) {
            searchResponse = null;
            response.onSearchStopped();
            return;
        }
        scanCallback = (device, rssi, record) -> handler.post(() -> {
            if (searchResponse == response) {
                response.onDeviceFounded(new SearchResult(device));
            }
        });
        adapter.startLeScan(scanCallback);
        scanEnd = () -> {
            adapter.stopLeScan(scanCallback);
            scan(scans);
        };
        handler.postDelayed(scanEnd, scans.next());
    }

    public void stopSearch() {
        SearchResponse response = searchResponse;
        if (response == null) {
            return;
        }
        searchResponse = null;
        handler.removeCallbacks(scanEnd);
        adapter.stopLeScan(scanCallback);
        response.onSearchCanceled();
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            connections.put(mac, connection = new Connection(mac, options, response));
            connection.connectGatt();
        } else if (connection.response == null) {
            response.onResponse(CODE_SUCCESS, connection.gatt.getServices());
        } else {
            connection.response = response; // the connect under way answers the latest call
        }
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            handler.removeCallbacks(connection);
            connection.gatt.disconnect();
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        // This stub keeps one listener per address, so a later registration replaces the earlier
        // one. BluetoothKit keeps a list of listeners per address and calls each of them.
        statusListeners.put(mac, listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.remove(mac, listener);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic characteristic = characteristic(connection, service, character);
        if (characteristic != null && characteristic.setValue(value) && connection.gatt.writeCharacteristic(characteristic)) {
            connection.pending = response;
        } else {
            response.onResponse(CODE_FAIL);
        }
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        subscribe(mac, service, character, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, response);
    }

    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        subscribe(mac, service, character, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, response);
    }

    public void unnotify(String mac, UUID service, UUID character, BleResponse response) {
        subscribe(mac, service, character, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, response);
    }

    /** Writes the characteristic's 0x2902 descriptor; a BleNotifyResponse then gets each change. */
    private void subscribe(String mac, UUID service, UUID character, byte[] value, BleResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic characteristic = characteristic(connection, service, character);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        boolean enable = response instanceof BleNotifyResponse;
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, enable)
                || !descriptor.setValue(value) || !connection.gatt.writeDescriptor(descriptor)) {
            response.onResponse(CODE_FAIL);
            return;
        }
        connection.pending = response;
        if (enable) {
            // This stub keeps one notify response per characteristic, replaced by each later
            // subscription. BluetoothKit keeps a list per characteristic and delivers each change
            // to all of them.
            connection.notifies.put(characteristic, (BleNotifyResponse) response);
        } else {
            connection.notifies.remove(characteristic);
        }
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, UUID service, UUID character) {
        BluetoothGattService gattService = connection == null ? null : connection.gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(character);
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        unregisterBluetoothStateListener(listener);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        stateReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        BroadcastReceiver receiver = stateReceivers.remove(listener);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /** One device's GATT connection; as a Runnable, the timeout that retries its step or fails. */
    private class Connection extends BluetoothGattCallback implements Runnable {
        final String mac;
        final BleConnectOptions options;
        final Map<BluetoothGattCharacteristic, BleNotifyResponse> notifies = new HashMap<>();
        BleConnectResponse response; // null once connect is answered
        BleResponse pending; // the write waiting for its report
        BluetoothGatt gatt;
        boolean connected;
        int connectTries;
        int discoverTries;

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.response = response;
        }

        void connectGatt() {
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
            handler.postDelayed(this, options.connectTimeout);
        }

        void discoverServices() {
            handler.postDelayed(this, options.serviceDiscoverTimeout);
            gatt.discoverServices();
        }

        @Override
        public void run() {
            if (connected && discoverTries++ < options.serviceDiscoverRetry) {
                discoverServices();
            } else if (!connected && connectTries++ < options.connectRetry) {
                gatt.close();
                connectGatt();
            } else {
                connections.remove(mac, this);
                gatt.disconnect();
                gatt.close();
                answer(CODE_FAIL);
            }
        }

        void answer(int code) {
            BleConnectResponse connectResponse = response;
            response = null;
            connectResponse.onResponse(code, code == CODE_SUCCESS ? gatt.getServices() : null);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                boolean now = newState == BluetoothProfile.STATE_CONNECTED;
                if (now == connected) {
                    return;
                }
                connected = now;
                BleConnectStatusListener listener = statusListeners.get(mac);
                if (listener != null) {
                    listener.onConnectStatusChanged(mac, now ? STATUS_CONNECTED : STATUS_DISCONNECTED);
                }
                if (response != null) {
                    handler.removeCallbacks(this);
                    if (now) {
                        discoverServices();
                    } else {
                        run();
                    }
                } else if (!now) {
                    connections.remove(mac, this);
                    g.close();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (response != null) {
                    handler.removeCallbacks(this);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        answer(CODE_SUCCESS);
                    } else {
                        run();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            report(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            report(status);
        }

        private void report(int status) {
            handler.post(() -> {
                BleResponse write = pending;
                pending = null;
                if (write != null) {
                    write.onResponse(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAIL);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                BleNotifyResponse notify = notifies.get(characteristic);
                if (notify != null) {
                    notify.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }
    }
}

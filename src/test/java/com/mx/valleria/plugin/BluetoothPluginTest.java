/*
 * Drives the plug-in through Phone as a page would. Each test calls actions with JSON arguments,
 * advances virtual time and compares the callbacks, as "id OK|ERROR message keep" lines, with the
 * expected ones. Robolectric's shadows and the BluetoothClient stub stand in for the radio, so
 * timings are checked in simulated milliseconds.
 */
package com.mx.valleria.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    /**
     * Phone sets no connection interceptor for this address, so connecting to it is expected to
     * time out.
     */
    private static final String OTHER = "00:11:22:33:44:55";
    private static final String DEVICE = ",{'mac':'" + Phone.MAC + "'}]";
    private static final String FIELDS = "'service':'" + Phone.SERVICE + "','character':'" + Phone.CHARACTER + "'";
    private static final String CHARACTER = ",{'mac':'" + Phone.MAC + "'," + FIELDS + "}]";
    /**
     * Short forms of the ids, with the object left open so a test can add a data field; the
     * plug-in is expected to reject them.
     */
    private static final String SHORT = ",{'mac':'" + Phone.MAC + "','service':'fff0','character':'fff1'";
    private static final String FOUND = "s1 OK {\"mac\":\"" + Phone.MAC + "\",\"name\":\"" + Phone.NAME + "\"} true";
    /**
     * Start of a notification payload: FIELDS in double quotes, then the value and closing text
     * that each test appends.
     */
    private static final String VALUE = "OK {" + FIELDS.replace('\'', '"') + ",\"value\":\"";

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    /**
     * Compares the whole list, so an extra callback fails too, then clears it so the next check
     * sees only newer ones.
     */
    private void callbacks(String... expected) {
        assertEquals(Arrays.asList(expected), phone.callbacks);
        phone.callbacks.clear();
    }

    /**
     * run(0) performs what the call posted to the main thread; phone.call alone leaves it queued.
     */
    private void call(String action, String args) throws Exception {
        phone.call(action, args);
        phone.run(0);
    }

    private void write(String id, String data) throws Exception {
        call("writeData", "['" + id + "',{'mac':'" + Phone.MAC + "'," + FIELDS + ",'data':'" + data + "'}]");
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(phone.device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void startMakesClientOnAppContext() {
        // Phone's constructor already ran onStart and turned the LE feature on, so the client
        // exists and reports support.
        assertTrue(BleManager.getInstance().getClient().isBleSupported());
    }

    @Test
    public void searchWithoutBleOrLocationDoesNotScan() throws Exception {
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        phone.call("searchDevice", "['s1']");
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With LE back but location denied, s2 gets no callback, only a started activity, and it
        // neither scans nor switches Bluetooth on.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.call("searchDevice", "['s2']");
        phone.run(10000);
        callbacks("s1 ERROR No support for ble4.0 true");
        assertNotNull(shadowOf(phone.app).getNextStartedActivity());
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
        assertFalse(phone.adapter.isEnabled());
    }

    @Test
    public void searchOpensBluetoothThenScansOnceReportingEachDeviceOnce() throws Exception {
        phone.call("searchDevice", "['s1']");
        // The adapter starts off. At 1.9 s it is on with no scan yet, and by 2.1 s a scan runs.
        phone.run(1900);
        assertTrue(phone.adapter.isEnabled());
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
        phone.run(200);
        BluetoothDevice other = phone.adapter.getRemoteDevice(OTHER);
        shadowOf(other).setName("Other");
        // OTHER is found twice and Phone's device on every 100 ms step, yet each must be reported
        // once.
        shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);
        shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);
        phone.run(7700);
        callbacks(FOUND, "s1 OK {\"mac\":\"" + OTHER + "\",\"name\":\"Other\"} true");
        // The scan is still running at 9.8 s and stopped by 10 s. Its end arrives as ERROR
        // onSearchStopped, with the callback kept.
        phone.run(200);
        callbacks("s1 ERROR onSearchStopped true");
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void stopSearchEndsTheScanAtOnce() throws Exception {
        phone.adapter.enable();
        phone.call("searchDevice", "['s1']");
        phone.run(1000);
        // Checked before the looper runs, so stopping is immediate; the rest of the 10 s brings no
        // callback for the stop.
        phone.call("stopSearch", "[]");
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
        phone.run(10000);
        callbacks(FOUND);
    }

    @Test
    public void connectFailsWithoutMacOrAfterTimeoutAndOneRetry() throws Exception {
        phone.call("connect", "['c1',{'mac':''}]");
        phone.call("connect", "['c2']");
        phone.call("connect", "['c3',{'mac':'" + OTHER + "'}]");
        phone.run(9900);
        callbacks("c1 ERROR mac is empty false", "c2 ERROR mac is empty false");
        // Each attempt times out after T, and one retry puts failure at 2T. Since 9.9 s < 2T ≤
        // 10.1 s, T is near 5 s.
        phone.run(200);
        callbacks("c3 ERROR Fail false");
        assertEquals(2, shadowOf(phone.adapter.getRemoteDevice(OTHER)).getBluetoothGatts().size());
    }

    @Test
    public void connectAnswersOkAfterDiscoveryAndStatusReachesListenerUntilUnregistered() throws Exception {
        // A listener on an empty address is expected to hear nothing of the device.
        call("registerConnectStatusListener", "['l1',{'mac':''}]");
        phone.call("connect", "['c1'" + DEVICE);
        // The connect answer waits for the looper, so nothing has arrived yet.
        callbacks();
        phone.run(0);
        callbacks("c1 OK OK false");
        assertEquals(Phone.SERVICE, gatt().getServices().get(0).getUuid());
        // d1 completes before l1 registers for the device, so its disconnect reaches no listener;
        // d1 itself gets no callback.
        call("disConnect", "['d1'" + DEVICE);
        call("registerConnectStatusListener", "['l1'" + DEVICE);
        // Registering and then unregistering l1 for OTHER must leave its registration for the
        // device in place.
        call("registerConnectStatusListener", "['l1',{'mac':'" + OTHER + "'}]");
        call("unregisterConnectStatusListener", "['l1',{'mac':'" + OTHER + "'}]");
        call("connect", "['c2'" + DEVICE);
        call("disConnect", "['d2'" + DEVICE);
        // Connected is reported as 16 and disconnected as 32, the latter sent as ERROR.
        callbacks("l1 OK 16 true", "c2 OK OK false", "l1 ERROR 32 true");
        assertTrue(shadowOf(gatt()).isClosed());
        call("unregisterConnectStatusListener", "['l1'" + DEVICE);
        call("connect", "['c3'" + DEVICE);
        callbacks("c3 OK OK false");
    }

    @Test
    public void writeDataSendsHexAsBytes() throws Exception {
        // Before any connect the write is expected to fail with -1, the stub client's failure
        // code.
        write("w1", "0aff");
        call("connect", "['c1'" + DEVICE);
        // w2 lacks the mac and w3 uses SHORT's ids; both are rejected.
        call("writeData", "['w2',{" + FIELDS + ",'data':'0aff'}]");
        call("writeData", "['w3'" + SHORT + ",'data':'0aff'}]");
        write("w4", "0aff");
        callbacks("w1 ERROR -1 true", "c1 OK OK false", "w2 ERROR parameters error true",
                "w3 ERROR parameters error true", "w4 OK 0 true");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void notificationsReachThePageInHexUntilUnNotify() throws Exception {
        call("connect", "['c1'" + DEVICE);
        // n1 has no service or character, which gives a different message from SHORT's malformed
        // ids.
        call("setNotify", "['n1'" + DEVICE);
        call("setNotify", "['n2'" + CHARACTER);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        // Phone.run plays this write back as a change, which reaches n2 after w1's answer, in
        // upper-case hex.
        write("w1", "0aff");
        callbacks("c1 OK OK false", "n1 ERROR parameters is empty true", "n2 OK 0 true", "w1 OK 0 true",
                "n2 " + VALUE + "0AFF\"} true");
        call("unNotify", "['u1'" + CHARACTER);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        write("w2", "0aff");
        callbacks("u1 OK 0 true", "w2 OK 0 true");
    }

    @Test
    public void indicationsReachThePageAsText() throws Exception {
        // Both calls use id i0. With full ids it fails with -1 for lack of a connection; with
        // SHORT's ids it is rejected as parameters error, though still unconnected.
        call("indicate", "['i0'" + CHARACTER);
        call("indicate", "['i0'" + SHORT + "}]");
        call("connect", "['c1'" + DEVICE);
        call("indicate", "['i1'" + CHARACTER);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        // Bytes 0x68 0x69 arrive for an indication as the text "hi", not as hex.
        write("w1", "6869");
        callbacks("i0 ERROR -1 true", "i0 ERROR parameters error true", "c1 OK OK false", "i1 OK 0 true", "w1 OK 0 true", "i1 " + VALUE + "hi\"} true");
    }

    @Test
    public void bluetoothSwitchReachesListenerUntilUnregistered() throws Exception {
        call("registerBluetoothStateListener", "['b1']");
        switchBluetooth(BluetoothAdapter.STATE_ON);
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        callbacks("b1 OK open true", "b1 OK close true");
        call("unregisterBluetoothStateListener", "[]");
        switchBluetooth(BluetoothAdapter.STATE_ON);
        callbacks();
    }

    /**
     * Sends the adapter's state-change broadcast; run(0) delivers it to the registered receivers.
     */
    private void switchBluetooth(int state) {
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        phone.run(0);
    }
}

/*
 * Exposes BLE operations to DCloud web pages. Each public method takes the calling IWebview and a
 * JSONArray whose index 0 is the JavaScript callback id and whose index 1, where used, is an
 * object with mac, service, character or data. Results go back through JSUtil.execCallback.
 * onStart must run first, because it initialises the shared BleManager and caches its client,
 * which every operation uses. searchDevice asks for location permission, opens Bluetooth if
 * needed, then scans and reports each address once. Bluetooth on/off and connection-status events
 * go to the webview and callback id saved by the latest register call.
 */
package com.mx.valleria.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.blankj.utilcode.util.PermissionUtils;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPlugin extends StandardFeature {

    private IWebview pwebview;
    /**
     * Context from onStart; initBluetooth takes its application context to set up the utilcode
     * helpers before requesting permission.
     */
    private Context context;

    /**
     * Shared client cached in onStart; it is null before onStart, so any JS call made earlier
     * fails when it dereferences it.
     */
    private BluetoothClient client;

    @Override
    public void init(AbsMgr pMgr, String pAppid) {
        super.init(pMgr, pAppid);
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
        context = pContext;
        // The cached client must be read after init, because init replaces the manager's client.
        BleManager.getInstance().init(context);
        client = BleManager.getInstance().getClient();
    }


    private int GPS_REQUEST_CODE = 10;

    /**
     * Checks BLE support first, then requests location permission. When permission is granted it
     * scans, opening Bluetooth first if it is off. Failures reach JS as ERROR with the callback
     * kept.
     */
    private void initBluetooth(IWebview pWebview, String callBackId) {
        this.pwebview = pWebview;
        if (!client.isBleSupported()) {
            JSUtil.execCallback(pWebview, callBackId, "No support for ble4.0", JSUtil.ERROR, true);
            return;
        }
        // PermissionUtils needs utilcode initialised with the Application before request() is
        // called. getApplicationContext returns the Application instance on Android.
        com.blankj.utilcode.util.Utils.init((android.app.Application) context.getApplicationContext());
        permission(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                Lg.e("success");
                //如果蓝牙没打开，打开蓝牙，延迟2s后扫描
                if (!client.isBluetoothOpened()) {
                    // openBluetooth does not wait for the adapter to come up, so the scan is
                    // deferred by 2000 ms. new Handler() binds to the Looper of the thread that
                    // runs onGranted.
                    client.openBluetooth();
                    new Handler().postDelayed(() -> {
                        //扫描到设备
                        scanDevice(pWebview, callBackId);
                    }, 2000);
                } else {
                    //扫描到设备
                    scanDevice(pWebview, callBackId);
                }

            }

            @Override
            public void onDenied() {
                Lg.e("onDenied");
                JSUtil.execCallback(pWebview, callBackId, "permission error", JSUtil.ERROR, true);
            }
        });
    }

    /**
     * JS entry for scanning. Index 0 is the callback id, which then receives one message per new
     * device and a final onSearchStopped message.
     */
    public void searchDevice(IWebview pWebview, JSONArray array) {
        String callBackId = array.optString(0);
        initBluetooth(pWebview, callBackId);
    }

    /**
     * Requests the LOCATION permission group, which Android ties to BLE scan results. The
     * callback's onGranted or onDenied decides whether scanning happens.
     */
    public void permission(final PermissionUtils.SimpleCallback callback) {
        PermissionUtils.permission(com.blankj.utilcode.constant.PermissionConstants.LOCATION)
                .callback(callback)
                .request();
    }

    // ---------------- 搜索 ---------------------------

    /**
     * 扫描设备
     *
     * @param pWebview
     * @param callBackId
     */
    private void scanDevice(IWebview pWebview, String callBackId) {
        // Maps MAC address to name for this scan only. Each call to scanDevice gets its own map,
        // so separate scans keep separate duplicate sets.
        Map<String, String> filter = new HashMap<>();
        // The request is a single 8-second BLE scan, as configured in Utils.getSearchRequest.
        client.search(Utils.getSearchRequest(), new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                Lg.e(device.getName() + "---" + device.getAddress());
                //去除重复数据
                if (!filter.containsKey(device.getAddress())) {
                    filter.put(device.getAddress(), device.getName());
                    JSONObject callBackData = new JSONObject();
                    try {
                        callBackData.put("mac", device.getAddress());
                        callBackData.put("name", device.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // keepCallback true lets the same callback id receive one message per device.
                    JSUtil.execCallback(pWebview, callBackId, callBackData, JSUtil.OK, true);
                } else {
                    Lg.e("重复设备:" + device.getAddress());
                }
            }

            @Override
            public void onSearchStopped() {
                // Clears the map and reports the end of the scan as an ERROR callback with the
                // text onSearchStopped. Page code therefore sees a normal scan end through its
                // error path.
                filter.clear();
                JSUtil.execCallback(pWebview, callBackId, "onSearchStopped", JSUtil.ERROR, true);
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

    /**
     * 停止扫描
     *
     * @param pWebview
     * @param array
     */
    public void stopSearch(IWebview pWebview, JSONArray array) {
        Lg.e("outer stopSearch");
        // Stops the client's current scan; this method sends no callback of its own.
        client.stopSearch();
    }

    // ---------------- 搜索  结束 ---------------------------
    // ---------------- 连接 ---------------------------

    /**
     * 连接设备
     *
     * @param pWebview
     * @param array
     */
    public void connect(IWebview pWebview, JSONArray array) {
        // array[1].mac is required. If it is missing or empty the call ends with "mac is empty"
        // and the callback is not kept.
        String callBackId = array.optString(0);
        String mac = "";
        try {
            mac = array.getJSONObject(1).getString("mac");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mac)) {
            JSUtil.execCallback(pWebview, callBackId, "mac is empty", JSUtil.ERROR, false);
            return;
        }
        //连接设备
        client.connect(mac, Utils.getBleConnectOptions(), (code, data) -> {
            if (code == BluetoothClient.CODE_SUCCESS) {
                JSUtil.execCallback(pWebview, callBackId, "OK", JSUtil.OK, false);
            } else {
                JSUtil.execCallback(pWebview, callBackId, "Fail", JSUtil.ERROR, false);
            }
        });

    }

    /**
     * Reads only array[1].mac and sends no result to JS.
     */
    public void disConnect(IWebview pWebview, JSONArray array) {
        String mac = "";
        try {
            mac = array.getJSONObject(1).getString("mac");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.disconnect(mac);
    }

    // ---------------- 连接 结束---------------------------
    // ---------------- 数据 ---------------------------

    /**
     * 下指令
     *
     * @param pWebview
     * @param array
     */
    public void writeData(IWebview pWebview, JSONArray array) {
        // Expects mac, service and character UUID strings, plus data as hex text; for example
        // "A1FF" is sent as the two bytes 0xA1 and 0xFF.
        String callBackId = array.optString(0);
        // An empty "data" string makes hexStringToBytes return null.
        byte[] data;
        String mac = "", service = "", character = "";
        try {
            JSONObject paramsObj = array.getJSONObject(1);
            mac = paramsObj.getString("mac");
            service = paramsObj.getString("service");
            character = paramsObj.getString("character");
            String dataStr = paramsObj.getString("data");
            Lg.e("send:" + dataStr);
            // Two hex digits make one byte, and an odd final digit is dropped: "ABC" gives len 3/2
            // = 1, so the result is the single byte 0xAB.
            data = Utils.hexStringToBytes(dataStr);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing key in array[1] ends here with "parameters error", before anything is
            // written.
            JSUtil.execCallback(pWebview, callBackId, "parameters error", JSUtil.ERROR, true);
            return;
        }

        // checkParameters rejects an empty mac, service or character, and the null check rejects
        // an empty data string.
        if (Utils.checkParameters(mac, service, character) && data != null) {
            try {
                // UUID.fromString throws IllegalArgumentException for a malformed UUID, which is
                // caught below. The write's result code is sent as the payload, with OK status
                // only for CODE_SUCCESS.
                client.write(mac, UUID.fromString(service), UUID.fromString(character), data, code -> {
                    Lg.e("code=" + code);
                    JSUtil.execCallback(pWebview, callBackId, code, code == BluetoothClient.CODE_SUCCESS ? JSUtil.OK : JSUtil.ERROR, true);
                });
            } catch (IllegalArgumentException e) {
                JSUtil.execCallback(pWebview, callBackId, "parameters error", JSUtil.ERROR, true);
            }
        } else {
            JSUtil.execCallback(pWebview, callBackId, "parameters is empty", JSUtil.ERROR, true);
        }


    }

    /**
     * 启动监听响应
     *
     * @param pWebview
     * @param array
     */
    public void setNotify(IWebview pWebview, JSONArray array) {
        // Subscribes to one characteristic. The same callback id receives the subscribe result
        // code from onResponse and then one object per notification, with value given as uppercase
        // hex.
        String callBackId = array.optString(0);
        JSONObject paramsObj;
        String mac = "", service = "", character = "";
        try {
            paramsObj = array.getJSONObject(1);
            mac = paramsObj.getString("mac");
            service = paramsObj.getString("service");
            character = paramsObj.getString("character");
        } catch (JSONException e) {
            // On a JSON error the fields stay empty, so the check below answers "parameters is
            // empty".
            e.printStackTrace();
        }

        if (Utils.checkParameters(mac, service, character)) {
            try {
                client.notify(mac, UUID.fromString(service), UUID.fromString(character), new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        JSONObject callbackData = new JSONObject();
                        try {
                            callbackData.put("service", service.toString());
                            callbackData.put("character", character.toString());
                            // Bytes are sent as hex text; for example {0x0A, 0xFF} becomes "0AFF".
                            callbackData.put("value", Utils.byte2HexStr(value));
                            Lg.e("receiver:" + callbackData.getString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSUtil.execCallback(pWebview, callBackId, callbackData, JSUtil.OK, true);
                    }

                    @Override
                    public void onResponse(int code) {
                        JSUtil.execCallback(pWebview, callBackId, code, code == BluetoothClient.CODE_SUCCESS ? JSUtil.OK : JSUtil.ERROR, true);
                    }
                });
            } catch (IllegalArgumentException e) {
                JSUtil.execCallback(pWebview, callBackId, "parameters error", JSUtil.ERROR, true);
            }
        } else {
            JSUtil.execCallback(pWebview, callBackId, "parameters is empty", JSUtil.ERROR, true);
        }
    }

    /**
     * 取消监听响应
     *
     * @param pWebview
     * @param array
     */
    public void unNotify(IWebview pWebview, JSONArray array) {
        // Uses the same parameter checks and error texts as setNotify, but reports only the
        // unsubscribe result code.
        String callBackId = array.optString(0);
        Lg.e("unNotify");
        JSONObject paramsObj;
        String mac = "", service = "", character = "";
        try {
            paramsObj = array.getJSONObject(1);
            mac = paramsObj.getString("mac");
            service = paramsObj.getString("service");
            character = paramsObj.getString("character");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Utils.checkParameters(mac, service, character)) {
            try {
                client.unnotify(mac, UUID.fromString(service), UUID.fromString(character), code -> JSUtil.execCallback(pWebview, callBackId, code, code == BluetoothClient.CODE_SUCCESS ? JSUtil.OK : JSUtil.ERROR, true));
            } catch (IllegalArgumentException e) {
                JSUtil.execCallback(pWebview, callBackId, "parameters error", JSUtil.ERROR, true);
            }
        } else {
            JSUtil.execCallback(pWebview, callBackId, "parameters is empty", JSUtil.ERROR, true);
        }
    }

    /**
     * Unlike setNotify, the UUIDs are parsed inside the try. Bad JSON and malformed or empty UUID
     * text therefore both end with "parameters error", while mac is not checked for emptiness.
     * Received values are decoded as UTF-8 text rather than hex.
     */
    public void indicate(IWebview pWebview, JSONArray array) {
        String callBackId = array.optString(0);
        JSONObject paramsObj;
        String mac = "";
        UUID service = null, character = null;
        try {
            paramsObj = array.getJSONObject(1);
            mac = paramsObj.getString("mac");
            service = UUID.fromString(paramsObj.getString("service"));
            character = UUID.fromString(paramsObj.getString("character"));
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            JSUtil.execCallback(pWebview, callBackId, "parameters error", JSUtil.ERROR, true);
            return;
        }
        client.indicate(mac, service, character, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                JSONObject callbackData = new JSONObject();
                try {
                    callbackData.put("service", service.toString());
                    callbackData.put("character", character.toString());
                    // Java guarantees UTF-8 support, so the UnsupportedEncodingException branch
                    // does not run for this charset.
                    callbackData.put("value", new String(value, "utf-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSUtil.execCallback(pWebview, callBackId, callbackData, JSUtil.OK, true);
            }

            @Override
            public void onResponse(int code) {
                JSUtil.execCallback(pWebview, callBackId, code, code == BluetoothClient.CODE_SUCCESS ? JSUtil.OK : JSUtil.ERROR, true);
            }
        });
    }

//------------------------  数据 结束 -------------------------------
// -------------  注册蓝牙开关监听 --------------------------


    private String stateListenerCallBackID;
    /**
     * Only one target is kept for on/off events: each registerBluetoothStateListener call
     * overwrites the webview and callback id, so only the latest caller is notified.
     */
    private IWebview stateListenerWebview;

    public void registerBluetoothStateListener(IWebview pWebview, JSONArray array) {
        stateListenerCallBackID = array.optString(0);
        stateListenerWebview = pWebview;
        // Registers the same listener object every time, so unregisterBluetoothStateListener can
        // remove it by reference.
        client.registerBluetoothStateListener(bluetoothStateListener);
    }

    public void unregisterBluetoothStateListener(IWebview pWebview, JSONArray array) {
        client.unregisterBluetoothStateListener(bluetoothStateListener);
        // Clearing the target after unregistering keeps a late event from reaching the old page.
        stateListenerCallBackID = "";
        stateListenerWebview = null;
    }

    /**
     * Sends "open" or "close" with OK status to whichever webview and callback id are stored when
     * the event fires.
     */
    private BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            JSUtil.execCallback(stateListenerWebview, stateListenerCallBackID, openOrClosed ? "open" : "close", JSUtil.OK, true);
        }
    };

//------------------------  注册蓝牙开关监听 结束 -------------------------------


    // -------------  注册连接状态监听 --------------------------
    private String callBackID;
    /**
     * One webview and callback id are shared by every registered MAC. Each register call replaces
     * them, so status for all devices goes to the latest caller.
     */
    private IWebview webview;
    /**
     * Holds the MACs that still have the status listener registered, so the shared target is
     * cleared only when the last one is removed.
     */
    private Set<String> registeredMacs = new HashSet<>();

    public void registerConnectStatusListener(IWebview pWebview, JSONArray array) {
        callBackID = array.optString(0);
        webview = pWebview;
        String mac = "";
        try {
            mac = array.getJSONObject(1).getString("mac");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty mac registers nothing, but the callback id and webview above have already been
        // replaced.
        if (Utils.checkParameters(mac)) {
            registeredMacs.add(mac);
            client.registerConnectStatusListener(mac, bleConnectStatusListener);
        }

    }

    public void unregisterConnectStatusListener(IWebview pWebview, JSONArray array) {
        String mac = "";
        try {
            mac = array.getJSONObject(1).getString("mac");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: register A and B, then unregister A, and the set still holds B, so events keep
        // flowing. Unregistering B empties the set and clears the target.
        client.unregisterConnectStatusListener(mac, bleConnectStatusListener);
        registeredMacs.remove(mac);
        if (registeredMacs.isEmpty()) {
            callBackID = "";
            webview = null;
        }
    }

    private BleConnectStatusListener bleConnectStatusListener = new BleConnectStatusListener() {
        // Sends the raw status code as the payload. It is OK only when the status equals
        // STATUS_CONNECTED, and every other status arrives as ERROR. The payload does not say
        // which MAC changed.
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // 16: 已连接
            JSUtil.execCallback(webview, callBackID, status, status == BluetoothClient.STATUS_CONNECTED ? JSUtil.OK : JSUtil.ERROR, true);
        }
    };
}

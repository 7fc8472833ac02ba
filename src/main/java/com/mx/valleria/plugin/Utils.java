/*
 * Static helpers for the BLE plugin. They supply the fixed scan and connect settings handed to
 * BluetoothClient, check that string parameters are non-empty, and convert between hex text and
 * byte arrays in both directions.
 */
package com.mx.valleria.plugin;

import android.text.TextUtils;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.search.SearchRequest;

public class Utils {

    /**
     * 配置 搜索 配置
     *
     * @return
     */
    public static SearchRequest getSearchRequest() {
        return new SearchRequest.Builder()
                .searchBluetoothLeDevice(8000, 1)   // 扫BLE设备1次，每次8s
                .build();
    }

    /**
     * 连接配置
     *
     * @return
     */
    public static BleConnectOptions getBleConnectOptions() {
        return new BleConnectOptions.Builder()
                .setConnectRetry(1)   // 连接如果失败重试1次
                .setConnectTimeout(5000)   // 连接超时5s
                .setServiceDiscoverRetry(1)  // 发现服务如果失败重试1次
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build();
    }

    /**
     * Returns false if any argument is null or empty, and true when called with no arguments.
     */
    public static boolean checkParameters(String... parameters) {
        for (String str : parameters) {
            if (TextUtils.isEmpty(str)) return false;
        }
        return true;
    }

    /**
     * 字符串转byte
     *
     * @param value
     * @return
     */
    public static byte[] hexStringToBytes(String value) {
        int len;
        char[] valueChar;
        if (value == null || value.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase digits match the table in charToByte, so "1f" and "1F" both
        // give 0x1F.
        value = value.toUpperCase();
        len = value.length() / 2;
        valueChar = value.toCharArray();
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            // Takes the high nibble from the even index and the low nibble from the next one; for
            // example "7E" gives 7 << 4 | 14 = 0x7E.
            buffer[i] = (byte) (charToByte(valueChar[i * 2]) << 4 | charToByte(valueChar[i * 2 + 1]));
        }
        return buffer;
    }

    /**
     * 数据转String
     *
     * @param value
     * @return
     */
    public static String byte2HexStr(byte[] value) {
        StringBuilder hs = new StringBuilder();
        String stmp = "";
        for (int i = 0; i < value.length; i++) {
            // & 0xFF maps negative bytes to 0-255, so (byte)0xF0 gives "f0" rather than
            // "fffffff0". Single-digit results get a leading 0.
            stmp = Integer.toHexString(value[i] & 0xFF);
            if (stmp.length() == 1) {
                hs.append("0").append(stmp);
            } else {
                hs.append(stmp);
            }
        }
        // Output is upper case and two digits per byte; an empty array gives an empty string.
        return hs.toString().toUpperCase().trim();
    }

    /**
     * Returns the digit's value, 0 to 15, from its position in the table, and -1 for any other
     * character.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}

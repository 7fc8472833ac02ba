// Stand-in for the HTML5+ runtime's callback helper: hands each callback to the page's web view.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Each overload passes a string message to the web view's onCallback, converting JSON and int
 * messages to strings first.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, status, message, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, message.toString(), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, int message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, String.valueOf(message), status, keepCallback);
    }
}

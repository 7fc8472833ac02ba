// Stand-in for the HTML5+ runtime's web view: the page that receives a feature's callbacks.
package io.dcloud.common.DHInterface;

public interface IWebview {
    void onCallback(String callbackId, int status, String message, boolean keepCallback);
}

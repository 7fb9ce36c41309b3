// Stand-in for the app runtime's bridge back to the page: the runtime is not rebuilt here.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message,
                                    int status, boolean keepCallback) {
        execCallback(webview, callbackId, message.toString(), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, String message,
                                    int status, boolean keepCallback) {
        webview.onCallback(callbackId, message, status, keepCallback);
    }
}

// Stand-in for the app runtime's webview: the runtime is a host program, not rebuilt here.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {

    Context getContext();

    Activity getActivity();

    IFrameView obtainFrameView();

    /** Where JSUtil hands each answer, as the runtime hands it to the page. */
    void onCallback(String callbackId, String message, int status, boolean keepCallback);
}

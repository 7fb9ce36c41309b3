/*
 * Stands in for the runtime in the example and the tests. One object is the webview, the frame and
 * the app, so the plug-in's obtainFrameView().obtainApp() comes back here and its listener
 * registrations land in listeners. Callbacks are recorded as text lines. settle drives the main
 * looper, plays the user at a permission prompt or a Bluetooth enable request, hands the outcome
 * to listeners through fire, and returns the lines recorded since the last call.
 */
package net.zensara.iot.plugin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Plays the app runtime around the plug-in under Robolectric: its webview, frame and app, which hand
 * on system events, and the user who answers the prompts that the plug-in starts.
 */
public class RuntimeHost implements IWebview, IFrameView, IApp {

    /**
     * A created, started and resumed activity, whose shadow records permission requests and
     * started activities.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Every answer of the plug-in, as "CALLBACK-ID OK|ERROR keep=true|false MESSAGE". */
    private final List<String> answers = new ArrayList<>();
    /** How the user answers permission prompts. */
    public boolean allowPermissions = true;
    /**
     * Insertion order fixes the order in which fire calls listeners. A listener has one type, and
     * registering it again replaces that type.
     */
    private final Map<ISysEventListener, SysEventType> listeners = new LinkedHashMap<>();
    /**
     * getLastRequestedPermission keeps returning the last request, so remembering it stops settle
     * from answering one prompt twice.
     */
    private PermissionsRequest answeredRequest;

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, SysEventType type) {
        listeners.put(listener, type);
    }

    @Override
    public void unregisterSysEventListener(ISysEventListener listener, SysEventType type) {
        listeners.remove(listener, type);
    }

    @Override
    public void onCallback(String callbackId, String message, int status, boolean keepCallback) {
        answers.add(callbackId + (status == JSUtil.OK ? " OK" : " ERROR") + " keep=" + keepCallback
            + " " + message);
    }

    /**
     * Runs what falls due on the main looper and answers what the plug-in asked of the user; gives
     * the plug-in's answers since the last call.
     */
    public List<String> settle() {
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            // The results start as zeros, and PERMISSION_GRANTED is 0, so an allowed request
            // reports every permission granted; granting also makes later checkSelfPermission
            // calls pass.
            int[] results = new int[request.requestedPermissions.length];
            if (allowPermissions) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                // Denial reports PERMISSION_DENIED for each permission and grants nothing, so
                // later checks still fail.
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            // The arguments follow onRequestPermissionsResult: request code, permissions, results.
            fire(SysEventType.onRequestPermissionsResult,
                new Object[]{request.requestCode, request.requestedPermissions, results});
        }
        // getNextStartedActivity consumes the intent. Only an enable request is acted on, playing
        // the user who agrees: the adapter goes on, STATE_ON is broadcast, and onResume fires as
        // on returning to the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            fire(SysEventType.onResume, null);
        }
        // The second idle delivers that broadcast and whatever the listeners posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(answers);
        answers.clear();
        return taken;
    }

    private void fire(SysEventType type, Object args) {
        // Loops over a copy because a listener may unregister itself inside onExecute, as
        // PermissionRequestUtil's does, and changing the map during the loop would throw
        // ConcurrentModificationException.
        for (Map.Entry<ISysEventListener, SysEventType> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue() == type) {
                entry.getKey().onExecute(type, args);
            }
        }
    }
}

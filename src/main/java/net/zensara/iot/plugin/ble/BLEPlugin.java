/*
 * Bridges a JavaScript front end, through DCloud's StandardFeature plugin mechanism, to the BLERX
 * Bluetooth Low Energy helper. Each public method that takes an IWebview and a JSONArray reads
 * positional arguments, calls BLERX, and answers through JSUtil.execCallback. Callback ids and the
 * latest webview are kept in fields, and the listener objects handed to BLERX read those fields
 * later, so results go to whichever id the last matching call stored. The mac saved by connect is
 * reused by write, read, notify, disconnect and isConnected, so connect must run first, and
 * setUpdateState should run before connect to receive disconnect events and incoming messages.
 * Notification packets are also appended as hex text to a log file on external storage.
 */
package net.zensara.iot.plugin.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ugen.net.checkpermission.util.PermissionRequestUtil;

public class BLEPlugin extends StandardFeature {

    public static final String TAG = "BLEPlugin";
    /**
     * Addresses already reported during the current scan; onScanStarted clears it, so each new
     * scan reports every device again.
     */
    private ArrayList<String> deviceMacs = new ArrayList<>();
    /**
     * Webview that asynchronous callbacks answer; many entry points overwrite it, so replies go to
     * the webview of the most recent such call.
     */
    private IWebview mIWebview;
    private String scanCallbackId;
    /**
     * Registered with BLERX in init; it turns each newly seen device into a scan result and the
     * end of a scan into a timeout event, all sent to scanCallbackId with the callback kept open
     * for further results.
     */
    private BLERX.BLEScanListener listener = new BLERX.BLEScanListener() {

        @Override
        public void onScanStarted(boolean success) {
            deviceMacs.clear();
        }

        @Override
        public void onScanning(BluetoothDevice device, int rssi) {
            String deviceName = device.getName();

            // A device without an advertised name is reported with its address in the name field
            // as well.
            if (deviceName == null) {
                deviceName = device.getAddress();
            }
            // Devices are deduplicated by address, so each device is reported once per scan.
            if (deviceMacs.contains(device.getAddress())) {
                return;
            }
            deviceMacs.add(device.getAddress());
            Log.i(TAG, "device name:" + deviceName + " address:" + device.getAddress()
                + " rssi:" + rssi);
            JSONObject data = new JSONObject();
            try {
                // uuid is always sent empty; the JS side identifies the device by mac.
                data.put("uuid", "");
                data.put("mac", device.getAddress());
                data.put("rssi", rssi);
                data.put("name", deviceName);
                JSUtil.execCallback(mIWebview, scanCallbackId, data, JSUtil.OK, true);
            } catch (JSONException e) {
                JSUtil.execCallback(mIWebview, scanCallbackId, data, JSUtil.ERROR, true);
            }
        }

        @Override
        public void onScanFailure(String message) {
            Log.e(TAG, message);
        }

        @Override
        public void onScanFinished() {
            Log.i(TAG, "onScanFinished");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "event");
                // The end of a scan is reported with ERROR status and action "timeout", so the JS
                // side receives completion on its failure path rather than as a result.
                jsonObject.put("action", TIMEOUT);
                JSUtil.execCallback(mIWebview, scanCallbackId, jsonObject, JSUtil.ERROR, true);
            } catch (JSONException e) {
                JSUtil.execCallback(mIWebview, scanCallbackId, jsonObject, JSUtil.ERROR, true);
            }
        }
    };
    /**
     * Starts true so the first startScan asks for location permission; a denial sets it false, and
     * since only the grant path sets it back to true, later scans skip the request and report
     * "noPermission" for the life of this plugin instance.
     */
    private boolean isHavePermission = true;
    private static final String TIMEOUT = "timeout";
    private String mac = null;
    /**
     * Shared by every write call; it answers writeCallBack, which the latest write overwrote, with
     * "Success" or "error".
     */
    private DeviceCallback callBack = new DeviceCallback() {
        @Override
        public void onMsg(byte[] data) {
            super.onMsg(data);

        }

        @Override
        public void onSuccess(byte[] data) {
            Log.e(TAG, "success: 写入成功");
            JSUtil.execCallback(mIWebview, writeCallBack, "Success", JSUtil.OK, true);
        }

        @Override
        public void onFailure(String message) {
            Log.d(TAG, "write fail: " + message);
            JSUtil.execCallback(mIWebview, writeCallBack, "error", JSUtil.ERROR, true);
        }
    };
    public String writeCallBack;
    public String notifyCallBackId;
    /**
     * Registered by notify: each packet is first appended to the current log file, then sent as a
     * "notify" object whose data holds the bytes as signed numbers.
     */
    private DeviceCallback notifyCallBack = new DeviceCallback() {
        @Override
        public void onMsg(byte[] data) {
            super.onMsg(data);
            saveLog(data, file);
            JSUtil.execCallback(mIWebview, notifyCallBackId, getJSONObject(data, "notify"),
                JSUtil.OK, true);
        }

        @Override
        public void onFailure(String message) {
            JSUtil.execCallback(mIWebview, notifyCallBackId, putString(message), JSUtil.ERROR,
                true);
        }
    };
    /**
     * Log directory on external storage; notify names each new file after the current time in
     * milliseconds.
     */
    private static final String FILEPATH =
        Environment.getExternalStorageDirectory() + File.separator + "UgenTDL/";
    /**
     * Set by notify just before notifyCallBack is registered, so saveLog always has a target once
     * notifications arrive.
     */
    private File file;
    public String readCallBackId;
    /**
     * Registered by read; the bytes read are sent as a "read" object, a failure as a code/data
     * object, both to readCallBackId.
     */
    private DeviceCallback readCallBack = new DeviceCallback() {
        @Override
        public void onSuccess(byte[] data) {
            super.onSuccess(data);
            Log.e(TAG, "read--success: " + Arrays.toString(data));
            JSUtil.execCallback(mIWebview, readCallBackId, getJSONObject(data, "read"), JSUtil.OK,
                true);
        }

        @Override
        public void onFailure(String message) {
            Log.e(TAG, "read--fail: " + message);
            JSUtil.execCallback(mIWebview, readCallBackId, putString(message), JSUtil.ERROR, true);
        }
    };

    /**
     * Arguments are [callbackId, type]. Only "bt" opens the system prompt to enable Bluetooth; any
     * other type is just logged. The callback gets an empty OK object in every case, right after
     * the prompt is started rather than after the user answers, and false closes the callback.
     */
    public void toSetting(IWebview pWebview, JSONArray array) {
        String callbackId = array.optString(0);
        String type = array.optString(1);
        switch (type) {
            case "bt":
                changeBluetooth(pWebview);
                break;
            default:
                Log.e(TAG, "toSetting: default" + type);
                break;
        }
        JSUtil.execCallback(pWebview, callbackId, new JSONObject(), JSUtil.OK, false);
    }

    /**
     * The onResume listener removes itself on the first resume after the prompt, which is when the
     * user comes back from the system dialog; it returns false and does nothing else. It is
     * registered before startActivity so that resume cannot be missed.
     */
    private void changeBluetooth(final IWebview pWebview) {

        final IApp iApp =
            pWebview.obtainFrameView().obtainApp();

        iApp.registerSysEventListener(new ISysEventListener() {

            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                if (SysEventType.onResume != pEventType) {
                    return false;
                }
                iApp.unregisterSysEventListener(this, SysEventType.onResume);

                return false;
            }
        }, ISysEventListener.SysEventType.onResume);
        // ACTION_REQUEST_ENABLE shows the system dialog asking the user to turn Bluetooth on; its
        // result is not read here.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        pWebview.getActivity().startActivity(intent);
    }

    @Override
    public void init(AbsMgr obj, String pContext) {

        // BLERX is initialised with the host context and given the scan listener on each plugin
        // init, before any JS call can start a scan.
        super.init(obj, pContext);
        BLERX.init(obj.getContext());
        BLERX.setScanListener(listener);
    }

    @Override
    public void dispose(String pAppId) {
        super.dispose(pAppId);
        // Releases BLERX with the application context held by StandardFeature when the app is
        // disposed.
        BLERX.destroy(mApplicationContext);
    }

    /**
     * Arguments are [callbackId, seconds, uuidFilter, tip]. The duration arrives in seconds and is
     * multiplied by 1000, so 10 becomes 10000 milliseconds; optLong gives 0 when it is missing.
     * The filter array must be present, because JSONArrayToArray reads its length. tip is handed
     * to the permission request unchanged.
     */
    public void startScan(final IWebview pWebview, JSONArray array) {
        Log.e(TAG, "开始扫描");
        mIWebview = pWebview;
        scanCallbackId = array.optString(0);
        long time = array.optLong(1);

        String tip = array.optString(3);
        final UUID[] filter = JSONArrayToArray(array.optJSONArray(2));

        if (isHavePermission) {
            PermissionRequestUtil.requestPermission(pWebview, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, tip, new PermissionRequestUtil.PermissionCallback() {
                    @Override
                    public void onSuccessCallback() {
                        Log.e(TAG, "开始扫描1");
                        // Scanning starts only once the coarse-location permission has been
                        // granted; the flag is reset to true on each grant.
                        BLERX.startScan(pWebview.getContext(), time * 1000, filter);
                        isHavePermission = true;
                    }

                    @Override
                    public void onErrorCallback() {
                        isHavePermission = false;
                    }
                }
            );
        } else {
            // Once permission has been refused, the scan callback gets an ERROR event with action
            // "noPermission" instead of any results.
            JSONObject data = new JSONObject();
            try {
                data.put("type", "event");
                data.put("action", "noPermission");
                JSUtil.execCallback(mIWebview, scanCallbackId, data, JSUtil.ERROR, true);
            } catch (JSONException e) {
                JSUtil.execCallback(mIWebview, scanCallbackId, data, JSUtil.ERROR, true);
            }
        }
    }

    private String connectCallbackId;
    private String updateStateCallbackId;

    /**
     * Stores the id that receives disconnect events and, after a connection, incoming notification
     * messages; connect reads it only when those events happen, so it must be set first for them
     * to be delivered.
     */
    public void setUpdateState(IWebview pWebview, JSONArray array) {
        Log.e(TAG, "setUpdateState: 被调用");
        mIWebview = pWebview;
        updateStateCallbackId = array.optString(0);
    }

    /**
     * Each call builds a new listener bound to its own callback id and webview and passes it to
     * BLERX; every state change is sent as {state, reason} with the callback kept open.
     */
    public void onBtStateChange(final IWebview pWebview, JSONArray array) {
        Log.i(TAG, "onBtStateChange");
        mIWebview = pWebview;
        final String btStateCallbackId = array.optString(0);
        BTStateListener stateListener = new BTStateListener() {
            @Override
            public void onStateChange(int state, String reason) {
                BTState btState = new BTState(state, reason);

                JSUtil.execCallback(pWebview, btStateCallbackId, btState.toJSONObject(), JSUtil.OK,
                    true);
            }
        };
        BLERX.setStateListener(pWebview.getContext(), stateListener);
    }

    /**
     * Arguments are [callbackId, {mac}, serviceUUID, notifyUUID]; deviceInfo must be present,
     * since its toString runs before any check. The mac stored here is the target of every later
     * device call.
     */
    public void connect(IWebview pWebviewImpl, JSONArray array) {
        mIWebview = pWebviewImpl;
        connectCallbackId = array.optString(0);
        Log.e(TAG, "connect: " + connectCallbackId);
        JSONObject deviceInfo = array.optJSONObject(1);

        String serviceUUID = array.optString(2);
        String notifyUUID = array.optString(3);
        Log.e(TAG, "connect" + deviceInfo.toString());
        mac = deviceInfo.optString("mac");

        BLERX.connect(pWebviewImpl.getContext(), mac, new ConnectListener() {

            @Override
            public void onDisconnect(BluetoothDevice device) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "event");
                    jsonObject.put("action", "disconnect");
                    JSUtil.execCallback(mIWebview, updateStateCallbackId, jsonObject, JSUtil.OK,
                        true);
                } catch (JSONException e) {
                    JSUtil.execCallback(mIWebview, updateStateCallbackId, jsonObject, JSUtil.ERROR,
                        true);
                }
            }

            @Override
            public void onError(String errorMsg, BluetoothDevice device) {
                Log.i(TAG, "onConnectError-->" + errorMsg);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "event");
                    jsonObject.put("action", "connectError");
                    JSUtil.execCallback(mIWebview, connectCallbackId, jsonObject, JSUtil.ERROR,
                        true);
                } catch (JSONException e) {
                    JSUtil.execCallback(mIWebview, updateStateCallbackId, jsonObject, JSUtil.ERROR,
                        true);
                }
            }

            @Override
            public void onBondSuccess(BluetoothDevice device) {
                // A connection is reported from onBondSuccess, not onConnectSuccess, as event
                // "connect" with mac and name; connectCallbackId is then cleared, so the result
                // goes out once, and notifications on the given service and characteristic are
                // switched on.
                Log.e(TAG, "onConnectSuccess: 连接成功");

                Log.e(TAG, "onConnectSuccess: " + connectCallbackId);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "event");
                    jsonObject.put("action", "connect");
                    JSONObject data = new JSONObject();
                    data.put("mac", device.getAddress());
                    data.put("name", device.getName());
                    jsonObject.put("data", data);
                    Log.e(TAG, "success connect to:"
                        + device.getAddress() + " " + device.getName() + connectCallbackId);
                    JSUtil.execCallback(mIWebview, connectCallbackId, jsonObject, JSUtil.OK, true);

                    connectCallbackId = null;
                } catch (JSONException e) {
                    Log.e(TAG, "连接错误");
                    JSUtil.execCallback(mIWebview, updateStateCallbackId, "data error", JSUtil.OK,
                        true);
                }
                // Messages from this subscription go to updateStateCallbackId as type "msg" with
                // the bytes as signed numbers, so {0x01, (byte) 0xFE} arrives as [1,-2].
                BLERX.notify(mac, serviceUUID, notifyUUID, new DeviceCallback() {
                    @Override
                    public void onFailure(String message) {
                        Log.e(TAG, message);
                    }

                    @Override
                    public void onMsg(byte[] data) {
                        super.onMsg(data);
                        Log.e(TAG, "onMsg" + Arrays.toString(data));
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("type", "msg");
                            msg.put("action", "");
                            JSONArray msgData = new JSONArray(Arrays.toString(data));
                            msg.put("data", msgData);
                            JSUtil.execCallback(mIWebview, updateStateCallbackId, msg, JSUtil.OK,
                                true);
                        } catch (JSONException e) {
                            JSUtil.execCallback(mIWebview, updateStateCallbackId, msg, JSUtil.ERROR,
                                true);

                        }
                    }
                });

            }

            @Override
            public void onConnectSuccess(BluetoothDevice device) {
            }

            @Override
            public void onConnecting(BluetoothDevice device) {

            }

            @Override
            public void onPair(int pair, BluetoothDevice device) {
            }
        });
    }

    /**
     * Disconnects the device from the last connect and closes the callback with a success string
     * straight away, without waiting for BLERX to confirm.
     */
    public void disconnect(IWebview pWebviewImpl, JSONArray array) {
        Log.e(TAG, "disconnect: ");
        String callbackId = array.optString(0);
        BLERX.disconnect(mac);
        JSUtil.execCallback(pWebviewImpl, callbackId, "disconnect success", JSUtil.OK, false);
    }

    /**
     * Answers {state: true or false} from the default adapter's isEnabled and closes the callback.
     */
    public void getBtState(IWebview pWebview, JSONArray array) {
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        String callbackId = array.optString(0);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("state", blueadapter.isEnabled());
            Log.i(TAG, "蓝牙状态" + blueadapter.isEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSUtil.execCallback(pWebview, callbackId, jsonObject, JSUtil.OK, false);
    }

    /**
     * Sends no reply, and the argument array is not read.
     */
    public void stopScan(IWebview pWebview, JSONArray array) {
        BLERX.stopScan();
    }

    /**
     * Answers {isConnected} for the stored mac and closes the callback; BLERX is queried once for
     * the log line and again for the reply.
     */
    public void isConnected(IWebview pWebviewImpl, JSONArray array) {
        Log.i(TAG, "isConnected:" + BLERX.isConnected(mac));
        String callbackId = array.optString(0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isConnected", BLERX.isConnected(mac));
            JSUtil.execCallback(pWebviewImpl, callbackId, jsonObject, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(pWebviewImpl, callbackId, "error", JSUtil.ERROR, false);

        }
    }

    /**
     * Arguments are [callbackId, serviceUUID, characteristicUUID, hexData]. The hex text is
     * converted by HexUtil.hexStringToBytes once for the log line and again for the write, and the
     * outcome arrives through the shared callBack.
     */
    public void write(IWebview pWebviewImpl, JSONArray array) {
        Log.i(TAG, "write");
        this.mIWebview = pWebviewImpl;
        writeCallBack = array.optString(0);
        String serviceUUID = array.optString(1);
        String characteristicUUID = array.optString(2);
        String data = array.optString(3);
        // optString returns an empty string for a missing entry, so an absent or empty payload
        // answers the write callback with an error.
        if (data == null || data.equals("")) {
            Log.e(TAG, "write: fail no data");
            JSUtil.execCallback(mIWebview, writeCallBack, "error", JSUtil.ERROR, true);
            return;
        }
        Log.e(TAG, "write: UUID" + characteristicUUID + "-->"
            + Arrays.toString(HexUtil.hexStringToBytes(data)));
        BLERX.write(mac, serviceUUID, characteristicUUID, HexUtil.hexStringToBytes(data), callBack);
    }

    /**
     * 打开通知
     */
    public void notify(IWebview pWebview, JSONArray array) {
        // Every call opens a new log file and subscribes with the shared notifyCallBack, so
        // packets from then on go to this call's callback id and file.
        mIWebview = pWebview;
        notifyCallBackId = array.optString(0);
        file = new File(FILEPATH + System.currentTimeMillis() + ".log");
        String serviceUUID = array.optString(1);
        String notifyUUID = array.optString(2);
        // 打开通知
        BLERX.notify(mac, serviceUUID, notifyUUID, notifyCallBack);
    }

    public void read(IWebview pWebview, JSONArray array) {
        mIWebview = pWebview;
        readCallBackId = array.optString(0);
        String serviceUUID = array.optString(1);
        String characteristicUUID = array.optString(2);
        // Reads from the device stored by connect; the result arrives through readCallBack.
        BLERX.read(mac, serviceUUID, characteristicUUID, readCallBack);
    }

    /**
     * Arrays.toString produces valid JSON array text, so it is parsed back into a JSONArray; bytes
     * come out signed, so {(byte) 0x80, 0x7F} gives [-128,127], and an empty array gives [].
     */
    private JSONObject getJSONObject(byte[] data, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("action", "");
            JSONArray str = new JSONArray(Arrays.toString(data));
            jsonObject.put("data", str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Failure payload sent to the JS side: code 0 with the message as data.
     */
    private JSONObject putString(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", 0);
            jsonObject.put("data", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Creates any missing parent directories and the file, then appends the packet in hex through
     * an Okio appending sink. Packets are not separated by newlines, but each ends in a comma, so
     * the packets {0x0A} and {(byte) 0xFF} read "0A,FF,". IO errors are printed and swallowed, and
     * the final log line runs even after one.
     */
    private void saveLog(byte[] data, File file) {

        final String dataFormat = byteArrayToHexString(data);
        Log.e(TAG, "saveLog: " + file.getName());
        BufferedSink buffer;
        Sink sink;
        try {
            if (!file.getParentFile().exists()) {
                boolean mkdirs = file.getParentFile().mkdirs();
                Log.e(TAG, "saveLog: " + mkdirs);
            }
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                Log.e(TAG, "saveLog: " + newFile);

            }
            sink = Okio.appendingSink(file);
            buffer = Okio.buffer(sink);
            buffer.write(dataFormat.getBytes());
            buffer.flush();
            buffer.close();
            sink.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "saveLog: 日志已写入本地" + dataFormat);
    }

    /**
     * 把字节数组转化为16进制字符串
     */
    public String byteArrayToHexString(byte[] bytes) {
        // Every byte is followed by a comma, the last one included: {10, -1} gives "0A,FF,", and
        // an empty array gives "".
        StringBuffer result_buffer = new StringBuffer();
        for (byte element : bytes) {
            result_buffer.append(byteToHexString(element)).append(",");
        }
        return result_buffer.toString();
    }

    /**
     * 把字节转化为16进制字符串
     */
    public String byteToHexString(byte byteValue) {
        StringBuffer sbf = new StringBuffer();
        // Masking with 0xFF maps negative bytes to 0..255, so -1 becomes 255 rather than ffffffff;
        // values below 16 get a leading zero so every byte is two characters, with 10 giving "0A".
        int intValue = byteValue & 0xFF;
        if (intValue < 16) {
            sbf.append("0");
        }
        sbf.append(Integer.toHexString(intValue));
        return sbf.toString().toUpperCase();
    }

    /**
     * An empty array gives an empty UUID array; each entry is parsed with UUID.fromString, which
     * throws IllegalArgumentException for text not in the 8-4-4-4-12 form, and a null filter fails
     * at length().
     */
    public UUID[] JSONArrayToArray(JSONArray filter) {
        int len = filter.length();
        if (len < 1) {
            return new UUID[0];
        }
        UUID[] idArray = new UUID[len];
        for (int d = 0; d < len; d++) {
            idArray[d] = UUID.fromString(filter.optString(d));
        }
        return idArray;

    }

    /**
     * Handed to BLERX.connect; this class acts only on onBondSuccess, onDisconnect and onError,
     * and leaves the other hooks empty.
     */
    abstract class ConnectListener {
        public abstract void onConnecting(BluetoothDevice device);

        public abstract void onConnectSuccess(BluetoothDevice device);

        public abstract void onDisconnect(BluetoothDevice device);

        public abstract void onError(String msg, BluetoothDevice device);

        public abstract void onPair(int state, BluetoothDevice device);

        public abstract void onBondSuccess(BluetoothDevice device);
    }

    /**
     * Only onFailure is abstract; the other hooks default to doing nothing, so each anonymous
     * callback overrides just the events it handles, with the byte[] overload of onSuccess being
     * the one that write and read results use.
     */
    abstract class DeviceCallback {

        public void onSuccess(BluetoothDevice device) {}

        public void onMsg(byte[] data) {}

        public void onSuccess(byte[] data) {}

        public abstract void onFailure(String message);
    }

    public interface WriteCallBack {

        void success();

        void fail();
    }

    public interface ReadCallBack {

        void success(byte[] data);

        void fail(int i, String content);
    }

    abstract class BTStateListener {
        public abstract void onStateChange(int state, String msg);
    }

    /**
     * Carries one state change for onBtStateChange; the reason key is left out when it is null, so
     * the JS side then sees {state} alone.
     */
    public class BTState {

        private int state;
        private String reason;

        BTState(int state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("state", this.state);
                if (this.reason != null)
                    json.put("reason", this.reason);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage(), e);
            }

            return json;
        }
    }
}

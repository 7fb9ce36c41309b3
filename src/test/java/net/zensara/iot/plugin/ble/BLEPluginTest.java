/*
 * Drives BLEPlugin end to end under Robolectric, with RuntimeHost as the runtime and Peripheral
 * objects as devices the shadowed adapter can find and connect to. Each test calls plug-in
 * methods, then host.settle() runs queued work and collects answers as "ID OK|ERROR keep=...
 * MESSAGE" lines, which are compared whole. setUp turns the adapter on and creates one device at
 * MAC. tearDown disposes the plug-in so BLERX's static state does not carry into the next test.
 */
package net.zensara.iot.plugin.ble;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.common.DHInterface.AbsMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import peripheral.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class BLEPluginTest {

    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHAR = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String MAC = "AA:BB:CC:00:00:01";
    /**
     * The isConnected answer up to its value; tests append "true}" or "false}".
     */
    private static final String CONNECTED = "connected OK keep=false {\"isConnected\":";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final RuntimeHost host = new RuntimeHost();
    private final BLEPlugin plugin = new BLEPlugin();
    private Peripheral device;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        plugin.init(new AbsMgr(host.activity.getApplication()), "BLEPlugin");
        // The device's value {7} is what readAnswersTheDeviceValue expects back.
        device = new Peripheral(MAC, "Thermo", -60, UUID.fromString(SERVICE), UUID.fromString(CHAR),
            new byte[]{7});
    }

    @After
    public void tearDown() {
        plugin.dispose("test");
    }

    private static JSONArray args(String... values) {
        return new JSONArray(asList(values));
    }

    private void startScan(String callbackId, int seconds) throws Exception {
        // The arguments are, in order: callback ID, scan length in seconds, service UUIDs to
        // filter on, and the prompt tip.
        plugin.startScan(host, new JSONArray("[\"" + callbackId + "\", " + seconds + ", [\"" + SERVICE
            + "\"], \"Location finds devices\"]"));
    }

    private void connect() throws Exception {
        // Registers "update" before connecting. That callback receives notifications and the
        // disconnect event.
        plugin.setUpdateState(host, args("update"));
        plugin.connect(host, new JSONArray("[\"connect\", {\"mac\": \"" + MAC + "\"}, \"" + SERVICE
            + "\", \"" + CHAR + "\"]"));
    }

    @Test
    public void scanReportsEachDeviceOfTheServiceOnceUntilTimeoutOrStop() throws Exception {
        // Device 02 has no name, so the scan reports its mac as the name. Device 03 advertises a
        // random service and must be filtered out.
        new Peripheral("AA:BB:CC:00:00:02", null, -72, UUID.fromString(SERVICE), UUID.fromString(CHAR),
            new byte[0]);
        new Peripheral("AA:BB:CC:00:00:04", "Thermo", -65, UUID.fromString(SERVICE), UUID.fromString(CHAR),
            new byte[0]);
        new Peripheral("AA:BB:CC:00:00:03", "Other", -50, UUID.randomUUID(), UUID.fromString(CHAR),
            new byte[0]);
        List<String> devices = asList(
            "scan OK keep=true {\"uuid\":\"\",\"mac\":\"" + MAC + "\",\"rssi\":-60,\"name\":\"Thermo\"}",
            "scan OK keep=true {\"uuid\":\"\",\"mac\":\"AA:BB:CC:00:00:02\",\"rssi\":-72,"
                + "\"name\":\"AA:BB:CC:00:00:02\"}",
            "scan OK keep=true {\"uuid\":\"\",\"mac\":\"AA:BB:CC:00:00:04\",\"rssi\":-65,\"name\":\"Thermo\"}");
        String timeout = "scan ERROR keep=true {\"type\":\"event\",\"action\":\"timeout\"}";
        startScan("scan", 2);
        List<String> answers = host.settle();
        // Sorted because the test does not fix the order in which devices are found; the expected
        // list is already in sorted order.
        Collections.sort(answers);
        assertEquals(devices, answers);
        // A 2 s scan times out at 2000 ms: nothing comes after 1999 ms, and the timeout comes
        // after one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(emptyList(), host.settle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(singletonList(timeout), host.settle());

        startScan("scan", 30);
        assertEquals(3, host.settle().size());
        // Stopping early gets the same timeout event as running out of time.
        plugin.stopScan(host, args());
        assertEquals(singletonList(timeout), host.settle());
    }

    @Test
    public void refusedPermissionStartsNoScanAndLaterScansAnswerNoPermission() throws Exception {
        host.allowPermissions = false;
        startScan("scan", 2);
        // A refused prompt gives no answer and starts no scan.
        assertEquals(emptyList(), host.settle());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();

        startScan("again", 2);
        assertEquals(singletonList(
            "again ERROR keep=true {\"type\":\"event\",\"action\":\"noPermission\"}"),
            host.settle());
        // The second scan fails with noPermission without prompting again; the last request is
        // still the first one.
        assertSame(asked, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void connectForwardsNotificationsUntilDisconnect() throws Exception {
        connect();
        assertEquals(singletonList("connect OK keep=true {\"type\":\"event\",\"action\":\"connect\","
            + "\"data\":{\"mac\":\"" + MAC + "\",\"name\":\"Thermo\"}}"), host.settle());
        // A notification reaches "update" as a msg event with signed bytes, so 0xFE reads -2.
        device.send(new byte[]{1, -2});
        plugin.isConnected(host, args("connected"));
        assertEquals(asList("update OK keep=true {\"type\":\"msg\",\"action\":\"\",\"data\":[1,-2]}",
            CONNECTED + "true}"), host.settle());

        plugin.disconnect(host, args("disconnect"));
        plugin.isConnected(host, args("connected"));
        // The update callback hears the disconnect event before the disconnect call's own answer.
        assertEquals(asList("update OK keep=true {\"type\":\"event\",\"action\":\"disconnect\"}",
            "disconnect OK keep=false disconnect success", CONNECTED + "false}"), host.settle());

        // An invalid mac fails at once with a connectError event.
        plugin.connect(host, new JSONArray("[\"bad\", {\"mac\": \"no address\"}, \"\", \"\"]"));
        assertEquals(singletonList(
            "bad ERROR keep=true {\"type\":\"event\",\"action\":\"connectError\"}"), host.settle());
    }

    @Test
    public void writeSendsHexBytesOnlyOverAConnection() throws Exception {
        plugin.write(host, args("write", SERVICE, CHAR, "01fe"));
        // Before connecting, a write fails.
        assertEquals(singletonList("write ERROR keep=true error"), host.settle());
        connect();
        host.settle();
        plugin.write(host, args("write", SERVICE, CHAR, ""));
        // Empty hex gives zero bytes and the write still fails.
        assertEquals(singletonList("write ERROR keep=true error"), host.settle());
        plugin.write(host, args("write", SERVICE, CHAR, "01FE"));
        assertEquals(singletonList("write OK keep=true Success"), host.settle());
        // Uppercase hex is accepted, and the device ends up holding the written bytes.
        assertArrayEquals(new byte[]{1, -2}, device.value());
    }

    @Test
    public void readAnswersTheDeviceValue() throws Exception {
        plugin.read(host, args("read", SERVICE, CHAR));
        // Without a connection, the reason "not connected" comes back with code 0.
        assertEquals(singletonList("read ERROR keep=true {\"code\":0,\"data\":\"not connected\"}"),
            host.settle());
        connect();
        host.settle();
        plugin.read(host, args("read", SERVICE, CHAR));
        assertEquals(singletonList("read OK keep=true {\"type\":\"read\",\"action\":\"\",\"data\":[7]}"),
            host.settle());
    }

    @Test
    public void notifyAnswersAndLogsEachNotification() throws Exception {
        connect();
        host.settle();
        plugin.notify(host, args("notify", SERVICE, CHAR));
        // Sent after notify is set up, so the change reaches the notify callback.
        device.send(new byte[]{1, -2});
        assertEquals(singletonList(
            "notify OK keep=true {\"type\":\"notify\",\"action\":\"\",\"data\":[1,-2]}"),
            host.settle());
        // The log's folder is fixed when BLEPlugin loads, while Robolectric gives each test its own.
        Field log = BLEPlugin.class.getDeclaredField("file");
        log.setAccessible(true);
        // The log holds each notified byte as two uppercase hex digits followed by a comma.
        assertEquals("01,FE,", new String(Files.readAllBytes(((File) log.get(plugin)).toPath())));
    }

    @Test
    public void adapterStateEventsAndEnableRequest() throws Exception {
        shadowOf(adapter).setEnabled(false);
        plugin.getBtState(host, args("state"));
        plugin.onBtStateChange(host, args("change"));
        plugin.toSetting(host, args("other", "wifi"));
        // toSetting with anything but "bt" starts no activity, yet it is still answered OK.
        assertNull(shadowOf(host.activity).peekNextStartedActivity());
        // "bt" starts the enable request. settle answers it by turning the adapter on and
        // broadcasting STATE_ON.
        plugin.toSetting(host, args("setting", "bt"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
            shadowOf(host.activity).peekNextStartedActivity().getAction());
        // The change event comes last because it arrives only when settle plays the user; 12 is
        // STATE_ON, with reason "on".
        assertEquals(asList("state OK keep=false {\"state\":false}", "other OK keep=false {}",
            "setting OK keep=false {}", "change OK keep=true {\"state\":12,\"reason\":\"on\"}"),
            host.settle());
    }

    @Test
    public void disposeReleasesScanConnectionAndStateReceiver() throws Exception {
        startScan("scan", 30);
        connect();
        plugin.onBtStateChange(host, args("change"));
        host.settle();
        plugin.dispose("test");
        // After dispose, a state broadcast reaches no receiver, so no change answer appears; the
        // connection and the scan are gone too.
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        plugin.isConnected(host, args("connected"));
        assertEquals(singletonList(CONNECTED + "false}"), host.settle());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void jsonArrayToArrayParsesUuids() throws Exception {
        // An empty array gives an empty result, and a string that is not a UUID throws
        // IllegalArgumentException.
        assertEquals(0, plugin.JSONArrayToArray(new JSONArray()).length);
        assertThrows(IllegalArgumentException.class,
            () -> plugin.JSONArrayToArray(new JSONArray("[\"not a uuid\"]")));
    }
}

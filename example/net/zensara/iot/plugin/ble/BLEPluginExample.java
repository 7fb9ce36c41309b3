/*
 * Replays a text script against a real BLEPlugin under Robolectric, with RuntimeHost standing in
 * for the app runtime. Each line that is not blank and does not start with "#" is echoed first. It
 * then builds a simulated device, pushes bytes from one, sets how permission prompts are answered,
 * advances the main looper's clock, or calls the plug-in method of that name. After every line the
 * plug-in's new answers are printed.
 */
package net.zensara.iot.plugin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peripheral.Peripheral;

/**
 * Not a test: this plays the app runtime. It loads BLEPlugin as the runtime does, reads a script of
 * bridge calls and device lines (-Dscript=FILE, else example/session.txt), and prints every answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEPluginExample {

    @Test
    public void run() throws Exception {
        RuntimeHost host = new RuntimeHost();
        BLEPlugin plugin = new BLEPlugin();
        plugin.init(new AbsMgr(host.activity.getApplication()), "BLEPlugin");
        Map<String, Peripheral> devices = new HashMap<>();
        String script = System.getProperty("script", "example/session.txt");
        for (String line : Files.readAllLines(Paths.get(script))) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims to "" and splits to [""], so its first word is empty and the line
            // is skipped.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "device":
                    // The form is "device MAC NAME RSSI SERVICE CHAR [HEX]". A "-" name gives a
                    // null name, and with no HEX the value is zero bytes, since zero hex digits
                    // give zero bytes.
                    devices.put(words[1], new Peripheral(words[1], "-".equals(words[2]) ? null : words[2],
                        Integer.parseInt(words[3]), UUID.fromString(words[4]), UUID.fromString(words[5]),
                        HexUtil.hexStringToBytes(words.length > 6 ? words[6] : "")));
                    break;
                case "send":
                    devices.get(words[1]).send(HexUtil.hexStringToBytes(words[2]));
                    break;
                case "permission":
                    host.allowPermissions = "allow".equals(words[1]);
                    break;
                case "wait":
                    // Moves the clock forward so delayed work, such as a scan timeout, runs; "wait
                    // 2000" covers a 2 s scan.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                    break;
                default:
                    // Any other first word must name a plug-in method taking (IWebview,
                    // JSONArray), and the rest of the line is its JSON array, as in read ["r",
                    // "SERVICE", "CHAR"].
                    BLEPlugin.class.getMethod(words[0], IWebview.class, JSONArray.class)
                        .invoke(plugin, host, new JSONArray(line.trim().substring(words[0].length())));
            }
            // settle runs due work, answers prompts and empties the answer list, so each line
            // prints only what it caused.
            host.settle().forEach(System.out::println);
        }
        plugin.dispose("example");
    }
}

package net.zensara.iot.plugin.ble;

public class HexUtil {

    /**
     * Hex text to bytes, two digits a byte, either case: "01fe" gives {1, -2}.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

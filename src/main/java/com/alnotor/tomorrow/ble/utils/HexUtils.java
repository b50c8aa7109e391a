/*
 * Converts between byte arrays and lowercase hex text, two characters per byte; BluetoothLeService
 * uses bytesToHexString for the notification data it broadcasts.
 */
package com.alnotor.tomorrow.ble.utils;

public class HexUtils {

    /**
     * "0a1B" -> {0x0a, 0x1b}; null when there is nothing
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // Integer division drops an odd last digit: "abc" gives one byte, 0xab. A non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * {0x0a, 0x1b} -> "0a1b"
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension: byte -1 prints as "ff", not "ffffffff". A
            // null array throws NullPointerException.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}

/*
 * Converts bytes for logging and for reading position masks.
 */
package com.belranor.slice.utils;

public class ByteUtils {

    /**
     * The bytes as hex text for the logs, for example "55 02 03 08 0D".
     */
    public static String getHexString(byte[] value) {
        // Null gives an empty string, and so does an empty array once trim removes nothing.
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            // Formatting a Byte with %02X prints its unsigned value, so (byte) 0xFF comes out as
            // "FF", not a sign-extended int.
            builder.append(String.format("%02X ", b));
        }
        // Drops the space left after the last byte.
        return builder.toString().trim();
    }

    /**
     * The 16 bits of the mask high:low, element i being bit i (1 or 0).
     */
    public static int[] byteToBinaryArray(byte low, byte high) {
        // Masking with 0xFF stops sign extension, so low 0x81 with high 0x02 gives 0x0281 rather
        // than a negative int.
        int mask = ((high & 0xFF) << 8) | (low & 0xFF);
        int[] bits = new int[16];
        for (int i = 0; i < bits.length; i++) {
            // For 0x0281 this sets bits 0, 7 and 9 and leaves the rest 0.
            bits[i] = (mask >> i) & 1;
        }
        return bits;
    }
}

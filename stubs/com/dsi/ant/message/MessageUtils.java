// Stand-in for the ANT radio library's MessageUtils: only what this plugin calls. Numbers are little-endian, unsigned.
package com.dsi.ant.message;

public final class MessageUtils {
    private MessageUtils() {}

    public static long numberFromBytes(byte[] data, int offset, int size) {
        long n = 0;
        for (int i = size - 1; i >= 0; i--) n = (n << 8) | (data[offset + i] & 0xFF);
        return n;
    }

    public static int numberFromByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int numberFromBits(byte[] data, int offset, int bitmask, int shift) {
        return numberFromBits(data[offset], bitmask, shift);
    }

    public static int numberFromBits(byte value, int bitmask, int shift) {
        return (value & bitmask & 0xFF) >> shift;
    }

    public static boolean isFlagSet(int flag, int value) {
        return (value & flag) == flag;
    }

    public static void placeInArray(long value, byte[] data, int offset) {
        placeInArray(value, data, 1, offset);
    }

    public static void placeInArray(long value, byte[] data, int size, int offset) {
        for (int i = 0; i < size; i++) data[offset + i] = (byte) (value >> (8 * i));
    }

    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static String getHexString(int value) {
        return String.format("0x%02X", value);
    }

    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder("[");
        for (byte b : data) sb.append(String.format(sb.length() > 1 ? " %02X" : "%02X", b));
        return sb.append(']').toString();
    }
}

/*
 * Masks an int to its low eight bits, so byte -1 becomes 255.
 */
package ru.vallera.utils;

public final class BytesUtils {

    private BytesUtils() {
    }

    public static int toUnsignedByte(int value) {
        return value & 0xFF;
    }
}

/*
 * Turns one scale reply, given as an array of byte values, into a WeightData by reading fixed
 * positions: index 2 is the status, 3 the sign, 4 to 9 the weight and 10 to 11 the unit.
 */
package ru.vallera.pos.scales.cas.ad;

/**
 * Reads the 15-byte CAS reply: SOH STX status sign weight(6) unit(2) BCC ETX EOT.
 */
public final class Parser {

    private Parser() {
    }

    public static WeightData parse(int[] data) {
        WeightData result = new WeightData();
        result.status = (char) data[2];
        result.sign = (char) data[3];
        // The array must hold at least 12 values; trim drops spaces around the text, so " 1.250"
        // becomes "1.250".
        result.weight = text(data, 4, 10).trim();
        result.unit = text(data, 10, 12).trim();
        return result;
    }

    private static String text(int[] data, int from, int to) {
        StringBuilder result = new StringBuilder();
        for (int i = from; i < to; i++) {
            result.append((char) data[i]);
        }
        return result.toString();
    }
}

/*
 * Keeps one process-wide map from port name to the device kind that claimed it. markPortAsUsed
 * records a claim, and getAvailablePorts filters the system's port list against the map. Both
 * methods are synchronized on the class, so concurrent searches see a consistent map.
 */
package ru.vallera.pos.serial;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jssc.SerialPortList;

/**
 * Keeps which device kind holds each serial port, so that one kind's search skips the ports of
 * another.
 */
public final class SerialPortBridge {

    private static final Map<String, String> USED_PORTS = new HashMap<>();

    private SerialPortBridge() {
    }

    public static synchronized void markPortAsUsed(String port, String kind, String provider) {
        // A later claim by another kind replaces the earlier one for that port.
        USED_PORTS.put(port, kind);
    }

    /**
     * This machine's serial ports less those held by another kind.
     */
    public static synchronized List<String> getAvailablePorts(String kind) {
        // An unclaimed port defaults to the asking kind and passes, as does a port claimed by that
        // same kind. For example, with COM1 claimed for scales, a bank search drops COM1 but keeps
        // an unclaimed COM2.
        return Arrays.stream(SerialPortList.getPortNames())
                .filter(port -> kind.equals(USED_PORTS.getOrDefault(port, kind)))
                .collect(Collectors.toList());
    }
}

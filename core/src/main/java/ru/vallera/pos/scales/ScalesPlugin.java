/*
 * The contract a scales driver fulfils for the host. search finds the device on the given ports,
 * start brings it up, and getWeight then gives readings. The default methods let a driver that
 * takes no commands from the host leave stop, setZero, setTare and the version empty.
 */
package ru.vallera.pos.scales;

import java.util.List;
import java.util.function.Consumer;

import ru.dreamkas.semver.Version;
import ru.vallera.pos.CashException;

/**
 * The scales plug-in contract that the host calls.
 */
public interface ScalesPlugin {

    void start() throws CashException;

    default void stop() {
    }

    /**
     * Tells whether the scales take tare and zero commands from the host.
     */
    default boolean isInteractive() {
        return false;
    }

    /**
     * The default report carries only the readable name, so every other field stays null, zero or
     * false.
     */
    default ScalesParameters getParameters() {
        return new ScalesParameters().setScalesName(getReadableName());
    }

    /**
     * Looks for the scales on the given ports, reporting each step to spinnerConsumer.
     */
    boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts);

    WeightInfo getWeight();

    default void setZero() {
    }

    default void setTare(int tareWeight) {
    }

    String getProvider();

    String getPort();

    String getReadableName();

    /**
     * A null result means the driver reports no version.
     */
    default Version getVersion() {
        return null;
    }
}

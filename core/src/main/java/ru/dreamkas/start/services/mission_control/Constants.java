/*
 * Gathers shared names: the module keys "bank" and "scales" and the modules folder, kept as a
 * relative path.
 */
package ru.dreamkas.start.services.mission_control;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class Constants {

    public static final String BANK = "bank";
    public static final String SCALES = "scales";
    /**
     * Relative to the working directory.
     */
    public static final Path PATH_MODULES = Paths.get("modules");

    private Constants() {
    }
}

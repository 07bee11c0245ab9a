/*
 * Wraps Commons Configuration properties for settings files. create turns off list splitting,
 * binds the file, loads it when present and only then enables auto-save. loadProperties and
 * writeProperties fix the encoding at UTF-8, and writing makes the parent folders first. The typed
 * getters give the caller's default instead of throwing when a value cannot be converted.
 */
package ru.dreamkas.start.configuration;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;

import ru.vallera.pos.CashException;

/**
 * Properties whose values are kept whole (no list splitting) and whose typed getters fall back to
 * a default on a missing or bad value.
 */
public class SafeConfiguration extends PropertiesConfiguration {

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * An absent file gives an empty configuration; it is created on the first save.
     */
    public static SafeConfiguration create(Path file, String encoding, boolean autoSave) {
        SafeConfiguration result = new SafeConfiguration();
        // With splitting on, a value such as "a,b" would be read as a list of two; off, it stays
        // one string.
        result.setDelimiterParsingDisabled(true);
        result.setEncoding(encoding);
        // Gives load, and later auto-save, their target file.
        result.setFile(file.toFile());
        try {
            // A missing file is not an error; the configuration simply stays empty.
            if (Files.exists(file)) {
                result.load();
            }
        } catch (ConfigurationException e) {
            // Read failures become the unchecked CashException, naming the file.
            throw new CashException("Can't read " + file, e);
        }
        // Auto-save is switched on only once any existing file has been loaded.
        result.setAutoSave(autoSave);
        return result;
    }

    public static SafeConfiguration loadProperties(Path file) {
        return create(file, DEFAULT_ENCODING, false);
    }

    public static void writeProperties(Path file, SafeConfiguration config) {
        try {
            // toAbsolutePath makes getParent non-null for a bare name such as "a.properties",
            // whose relative parent would be null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The stream is closed on every path; any failure, I/O or configuration, becomes
            // CashException.
            try (OutputStream out = Files.newOutputStream(file)) {
                config.save(out, DEFAULT_ENCODING);
            }
        } catch (Exception e) {
            throw new CashException("Can't write " + file, e);
        }
    }

    public void setString(String key, String value) {
        setProperty(key, value);
    }

    public void setBoolean(String key, boolean value) {
        // Stored as the text "true" or "false".
        setProperty(key, String.valueOf(value));
    }

    /**
     * getInt already gives the default for a missing key; the catch covers a value that is present
     * but not a number, such as "abc".
     */
    public int getIntSafe(String key, int defaultValue) {
        try {
            return getInt(key, defaultValue);
        } catch (ConversionException e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback as getIntSafe, for a value that is not a long.
     */
    public long getLongSafe(String key, long defaultValue) {
        try {
            return getLong(key, defaultValue);
        } catch (ConversionException e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback, for a value that is not a boolean word.
     */
    public boolean getBooleanSafe(String key, boolean defaultValue) {
        try {
            return getBoolean(key, defaultValue);
        } catch (ConversionException e) {
            return defaultValue;
        }
    }
}

/*
 * Builds a new settings instance on every call through the type's no-argument constructor, so
 * callers never share one object.
 */
package ru.vallera.pos.settings;

import ru.vallera.pos.CashException;

/**
 * Gives a settings object of the asked type; the settings read their values from system properties.
 */
public final class SettingsManager {

    private SettingsManager() {
    }

    public static <T> T getSettings(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing no-argument constructor, surfaces as the
            // unchecked CashException.
            throw new CashException(e);
        }
    }
}

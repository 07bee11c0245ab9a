/*
 * Drawer timing and mode, read afresh from system properties on each call, with defaults of a 30 s
 * close timeout, a 5 s open timeout and close events on.
 */
package ru.vallera.pos.settings;

import java.time.Duration;

public class CashDrawerSettings {

    public Duration getCloseTimeout() {
        return Duration.ofSeconds(Long.getLong("cashdrawer.closeTimeout", 30));
    }

    public Duration getOpenTimeout() {
        return Duration.ofSeconds(Long.getLong("cashdrawer.openTimeout", 5));
    }

    public boolean useCloseEvent() {
        // Once the property is set, any value except a case-insensitive "true" turns close events
        // off.
        return Boolean.parseBoolean(System.getProperty("cashdrawer.useCloseEvent", "true"));
    }
}

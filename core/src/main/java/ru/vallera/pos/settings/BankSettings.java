/*
 * Reads the bank.lastUsedPort system property on every call, with no caching.
 */
package ru.vallera.pos.settings;

public class BankSettings {

    /**
     * The terminal's port remembered from an earlier run, or null.
     */
    public String getLastUsedPort() {
        return System.getProperty("bank.lastUsedPort");
    }
}

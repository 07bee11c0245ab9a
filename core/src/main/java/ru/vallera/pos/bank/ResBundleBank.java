/*
 * Gives the bank messages from bundle ru.vallera.pos.bank.bank, loaded once for the default
 * locale; an unknown key throws MissingResourceException.
 */
package ru.vallera.pos.bank;

import java.util.ResourceBundle;

public final class ResBundleBank {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ru.vallera.pos.bank.bank");

    private ResBundleBank() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}

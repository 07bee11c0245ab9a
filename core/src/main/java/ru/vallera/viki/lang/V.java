/*
 * Looks texts up in one bundle, loaded once at class initialisation for the default locale.
 */
package ru.vallera.viki.lang;

import java.util.ResourceBundle;

/**
 * The program's texts by key.
 */
public final class V {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ru.vallera.viki.lang.messages");

    private V() {
    }

    public static String L(String key) {
        // A key absent from the bundle throws MissingResourceException rather than returning null.
        return BUNDLE.getString(key);
    }
}

/*
 * Keeps one module object per interface type in a static concurrent map, so modules can register
 * from any thread; adding a second object for the same type replaces the first.
 */
package ru.vallera.bundles;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's registry of its modules, one instance per contract.
 */
public final class BundleManager {

    private static final Map<Class<?>, Object> BUNDLES = new ConcurrentHashMap<>();

    private BundleManager() {
    }

    public static <T> void add(Class<T> type, T bundle) {
        BUNDLES.put(type, bundle);
    }
}

/*
 * Each getInfo call gives a new object that reads system properties only when asked. A drawer
 * counts as present, and as not driven through the printer, unless the properties say otherwise.
 */
package ru.vallera.pos.start;

/**
 * What this cash register has, from system properties.
 */
public class DeviceInfo {

    public static DeviceInfo getInfo() {
        return new DeviceInfo();
    }

    public boolean hasCashDrawer() {
        return Boolean.parseBoolean(System.getProperty("device.cashDrawer", "true"));
    }

    public boolean hasCashDrawerViaPrinter() {
        return Boolean.parseBoolean(System.getProperty("device.cashDrawerViaPrinter", "false"));
    }
}

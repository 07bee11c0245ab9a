/*
 * Drawer open and close callbacks; Main passes one that prints each event.
 */
package ru.vallera.pos.techprocess;

/**
 * The host's sale process, told of the devices' events.
 */
public interface TechProcessEvents {

    void eventOpenDrawer();

    void eventCloseDrawer();
}

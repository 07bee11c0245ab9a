/*
 * Declares the drawer service the host uses; besides the driver's calls, it can start and stop a
 * background wait for the drawer to close.
 */
package ru.vallera.pos.cashdrawer;

/**
 * The cash drawer as the host sees it.
 */
public interface CashDrawerModule {

    void start();

    boolean isOpenDrawer();

    void openDrawer();

    /**
     * Tells the host, in the background, once an opened drawer is shut again.
     */
    void startWaitingCloseDrawer();

    void stopWaitingCloseDrawer();
}

/*
 * Declares the calls a drawer driver offers: start it, read whether the drawer is open and open
 * it.
 */
package ru.vallera.pos.cashdrawer;

import ru.vallera.pos.CashException;

/**
 * The drawer device's driver, handed in by the host.
 */
public interface CashDrawer {

    void start() throws CashException;

    boolean isOpenDrawer();

    void openDrawer();
}

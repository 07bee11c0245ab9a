/*
 * openDrawer only sets a deadline closeAfter ahead and prints; isOpenDrawer stays true until that
 * instant passes.
 */
package ru.vallera.pos.stubs;

import java.time.Duration;
import java.time.Instant;

import ru.vallera.pos.CashException;
import ru.vallera.pos.cashdrawer.CashDrawer;

/**
 * Stand-in for a cash drawer device (the real drawer is not rebuilt here): openDrawer opens it,
 * and it shuts itself after closeAfter, as a cashier pushing it shut. With failStart, start fails
 * as a drawer that is not connected.
 */
public class StubCashDrawer implements CashDrawer {

    private final String name;
    private final Duration closeAfter;
    private final boolean failStart;
    private volatile Instant closesAt = Instant.MIN;

    public StubCashDrawer(String name, Duration closeAfter, boolean failStart) {
        this.name = name;
        this.closeAfter = closeAfter;
        this.failStart = failStart;
    }

    @Override
    public void start() throws CashException {
        if (failStart) {
            throw new CashException(name + " drawer is not connected");
        }
    }

    @Override
    public boolean isOpenDrawer() {
        return Instant.now().isBefore(closesAt);
    }

    @Override
    public void openDrawer() {
        closesAt = Instant.now().plus(closeAfter);
        System.out.println(name + " drawer opens");
    }
}

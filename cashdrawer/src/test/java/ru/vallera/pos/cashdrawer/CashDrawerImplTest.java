/*
 * Tests CashDrawerImpl against FakeDrawer, whose open flag the tests flip by hand.
 * TechProcessEvents calls and wait callbacks are recorded as strings in one queue, which next
 * reads with a two-second limit. Open and close timeouts are cut to 300 ms, with 10 ms between
 * close checks, so waits that end in "not opened" or "not closed" finish quickly.
 */
package ru.vallera.pos.cashdrawer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;

class CashDrawerImplTest {

    static class FakeDrawer implements CashDrawer {
        /**
         * Volatile because the test thread sets it while a background wait reads it.
         */
        volatile boolean open;
        /**
         * Makes start throw CashException, which the failed-start test relies on.
         */
        boolean failStart;

        @Override
        public void start() {
            if (failStart) {
                throw new CashException("not connected");
            }
        }

        @Override
        public boolean isOpenDrawer() {
            return open;
        }

        @Override
        public void openDrawer() {
            open = true;
        }
    }

    /**
     * Shared by the event listener and the wait callbacks, so one queue shows their order;
     * blocking, so a test can wait for a background event.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final TechProcessEvents tpe = new TechProcessEvents() {
        @Override
        public void eventOpenDrawer() {
            events.add("opened");
        }

        @Override
        public void eventCloseDrawer() {
            events.add("closed");
        }
    };
    private final FakeDrawer drawer = new FakeDrawer();

    private CashDrawerImpl started() {
        CashDrawerImpl result = new CashDrawerImpl(drawer, tpe, new CashDrawerSettings());
        result.setOpenTimeOut(Duration.ofMillis(300));
        result.setCloseTimeOut(Duration.ofMillis(300));
        result.setCloseTimeOutBetweenAttempts(Duration.ofMillis(10));
        result.start();
        return result;
    }

    private void startWait(CashDrawerImpl cashDrawer) {
        cashDrawer.startWaitingCloseDrawer(() -> events.add("closed"), () -> events.add("not opened"), () -> events.add("not closed"));
    }

    private String next() throws InterruptedException {
        return events.poll(2, TimeUnit.SECONDS);
    }

    @Test
    void openUsesTheDrawerThatTheDeviceFlagsChoose() throws Exception {
        FakeDrawer viaPrinter = new FakeDrawer();
        // With this property set, the first constructor argument is the drawer that opens; it is
        // cleared in finally so later tests see the default.
        System.setProperty("device.cashDrawerViaPrinter", "true");
        try {
            new CashDrawerImpl(viaPrinter, drawer, tpe).openDrawer();
        } finally {
            System.clearProperty("device.cashDrawerViaPrinter");
        }
        assertTrue(viaPrinter.open);
        assertFalse(drawer.open);
        // Opening also fires the open event.
        assertEquals("opened", next());
    }

    @Test
    void stateFollowsTheDrawer() {
        CashDrawerImpl cashDrawer = started();
        assertFalse(cashDrawer.isOpenDrawer());
        cashDrawer.openDrawer();
        assertTrue(cashDrawer.isOpenDrawer());
    }

    @Test
    void waitTellsOfTheCloseOnce() throws Exception {
        CashDrawerImpl cashDrawer = started();
        cashDrawer.openDrawer();
        assertEquals("opened", next());
        // A second start while a wait runs must not give a second event: one "closed" arrives,
        // then nothing for 500 ms.
        cashDrawer.startWaitingCloseDrawer();
        cashDrawer.startWaitingCloseDrawer();
        // Gives the wait time to see the drawer open before it shuts.
        Thread.sleep(50);
        drawer.open = false;
        assertEquals("closed", next());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void waitBranches() throws Exception {
        CashDrawerImpl cashDrawer = started();
        // The drawer never opens, so the wait ends in "not opened" after the 300 ms open timeout.
        startWait(cashDrawer);
        assertEquals("not opened", next());

        Thread.sleep(50);
        // Open and never shut, so the next wait ends in "not closed" after the 300 ms close
        // timeout.
        drawer.open = true;
        startWait(cashDrawer);
        assertEquals("not closed", next());

        Thread.sleep(50);
        // With a one-minute close timeout, the "not closed" below comes from
        // stopWaitingCloseDrawer, not from the timeout.
        cashDrawer.setCloseTimeOut(Duration.ofMinutes(1));
        startWait(cashDrawer);
        Thread.sleep(50);
        cashDrawer.stopWaitingCloseDrawer();
        assertEquals("not closed", next());
    }

    @Test
    void failedStartLeavesEveryCommandANoOp() throws Exception {
        // After a failed start, open, state and wait all do nothing; isOpenDrawer stays false even
        // though the fake reports open.
        drawer.failStart = true;
        CashDrawerImpl cashDrawer = started();
        cashDrawer.openDrawer();
        assertFalse(drawer.open);
        drawer.open = true;
        assertFalse(cashDrawer.isOpenDrawer());
        cashDrawer.startWaitingCloseDrawer();
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}

/*
 * Wraps a cash drawer provider so callers can open the drawer and read its state. When close
 * events are enabled in settings, it also watches on a background task for the drawer to be opened
 * and then closed. If the provider fails to start, the module is marked disconnected: opening does
 * nothing, the drawer reads as closed, and no watcher starts. The watcher polls the provider until
 * a timeout expires, and the atomic waiting flag both blocks a second watcher and lets
 * stopWaitingCloseDrawer end polling early.
 */
package ru.vallera.pos.cashdrawer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.executors.CoreExecutor;
import ru.dreamkas.utils.concurrent.ThreadUtils;
import ru.dreamkas.utils.time.Timer;

public class CashDrawerImpl implements CashDrawerModule {

    private static final Logger log = LoggerFactory.getLogger(CashDrawerImpl.class);

    private final TechProcessEvents tpe;
    private final CashDrawer provider;
    private final AtomicBoolean isWaitingForClose = new AtomicBoolean(false);
    private final CashDrawerSettings settings;
    private Duration closeTimeOut;
    private Duration openTimeOut;
    private Duration closeTimeOutBetweenAttempts = Duration.ofMillis(1000);

    private Function<Duration, Timer> timerSupplier = Timer::of;
    private boolean isConnected = true;

    /**
     * Uses the internal provider only when the device has a drawer that is not wired through the
     * printer, and otherwise the printer provider. It reads both timeouts from settings and
     * registers itself in BundleManager.
     */
    public CashDrawerImpl(CashDrawer viaPrinterProvider, CashDrawer internalProvider, TechProcessEvents tpe) {
        if (DeviceInfo.getInfo().hasCashDrawer() && !DeviceInfo.getInfo().hasCashDrawerViaPrinter()) {
            this.provider = internalProvider;
        } else {
            this.provider = viaPrinterProvider;
        }
        this.tpe = tpe;
        this.settings = SettingsManager.getSettings(CashDrawerSettings.class);
        this.closeTimeOut = settings.getCloseTimeout();
        this.openTimeOut = settings.getOpenTimeout();
        BundleManager.add(CashDrawerModule.class, this);
    }

    /**
     * Leaves both timeouts null and skips registration, so the timeout setters must be called
     * before any waiting starts.
     */
    CashDrawerImpl(CashDrawer provider, TechProcessEvents tpe, CashDrawerSettings settings) {
        this.tpe = tpe;
        this.provider = provider;
        this.settings = settings;
    }

    @Override
    @PostConstruct
    public void start() {
        try {
            provider.start();
        } catch (CashException e) {
            log.error("Cash drawer not connected", e);
            isConnected = false;
        }
    }

    @Override
    public boolean isOpenDrawer() {
        return isConnected && provider.isOpenDrawer();
    }

    @Override
    public void openDrawer() {
        if (!isConnected) {
            return;
        }
        provider.openDrawer();
        tpe.eventOpenDrawer();
    }

    @Override
    public void startWaitingCloseDrawer() {
        if (notNeedWaitCloseEvent()) {
            return;
        }
        // The close event fires only if the drawer is seen open within openTimeOut and then closed
        // within closeTimeOut. If it never opens, nothing happens.
        startWaitingCloseDrawer(tpe::eventCloseDrawer, () -> {}, () -> log.debug("Cash drawer not closed in {}", closeTimeOut));
    }

    void startWaitingCloseDrawer(Runnable onClosed, Runnable onNotOpened, Runnable onNotClosed) {
        // The compareAndSet lets only one watcher run at a time, so a call made while one is
        // already waiting is ignored.
        if(isWaitingForClose.compareAndSet(false, true)) {
            CoreExecutor.runAsync(() -> waitForClose(onClosed, onNotOpened, onNotClosed), CashDrawerImpl.class, "waitingCloseDrawer");
        }
    }

    @Override
    public void stopWaitingCloseDrawer() {
        if (notNeedWaitCloseEvent()) {
            return;
        }
        // Clearing the flag makes waitUntil return false at its next check. The running watcher
        // then ends within about one polling interval, taking the not-opened or not-closed path
        // depending on its current phase.
        isWaitingForClose.compareAndSet(true, false);
    }

    private boolean notNeedWaitCloseEvent() {
        return !isConnected || !settings.useCloseEvent();
    }

    private void waitForClose(Runnable onClosed, Runnable onNotOpened, Runnable onNotClosed) {
        try {
            if (waitForOpening()) {
                if (waitForClosing()) {
                    onClosed.run();
                } else {
                    onNotClosed.run();
                }
            } else {
                onNotOpened.run();
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // Clearing the flag on every outcome, including an exception, allows a later call to
            // start a new watcher.
            stopWaitingCloseDrawer();
        }
    }

    private boolean waitForClosing() {
        return waitUntil(this::isClosed, closeTimeOut);
    }

    private boolean waitForOpening() {
        return waitUntil(this::isOpenDrawer, openTimeOut);
    }

    private boolean waitUntil(Supplier<Boolean> condition, Duration timeout) {
        // The flag is checked before the condition on each pass. For example, with the 1000 ms
        // default interval and a 3 s timeout, the condition is polled about three times.
        long sleep = closeTimeOutBetweenAttempts.toMillis();
        Timer timer = timerSupplier.apply(timeout);
        while (timer.isNotExpired()) {
            if (!isWaitingForClose.get()) {
                return false;
            }
            if (condition.get()) {
                return true;
            }
            ThreadUtils.sleep(sleep);
        }
        return false;
    }

    /**
     * A disconnected drawer counts as closed.
     */
    private boolean isClosed() {
        return !isOpenDrawer();
    }

    void setCloseTimeOut(Duration closeTimeOut) {
        this.closeTimeOut = closeTimeOut;
    }

    void setOpenTimeOut(Duration openTimeOut) {
        this.openTimeOut = openTimeOut;
    }

    void setCloseTimeOutBetweenAttempts(Duration closeTimeOutBetweenAttempts) {
        this.closeTimeOutBetweenAttempts = closeTimeOutBetweenAttempts;
    }

    public void setTimerSupplier(Function<Duration, Timer> timerSupplier) {
        this.timerSupplier = timerSupplier;
    }
}

/*
 * Sleeps without a checked exception: an interrupt ends the sleep early and the interrupt flag is
 * set again, so callers further up can still see it.
 */
package ru.dreamkas.utils.concurrent;

import java.time.Duration;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Returns early, with the thread's interrupt flag set again, when the thread is interrupted.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * toMillis truncates, so 1.5 ms sleeps 1 ms.
     */
    public static void sleep(Duration duration) {
        sleep(duration.toMillis());
    }
}

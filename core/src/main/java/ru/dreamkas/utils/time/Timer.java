/*
 * Fixes a deadline from System.nanoTime when made and later tells whether it has passed.
 */
package ru.dreamkas.utils.time;

import java.time.Duration;

/**
 * Expires once the given duration has passed since it was made.
 */
public class Timer {

    private final long deadline;

    protected Timer(Duration duration) {
        deadline = System.nanoTime() + duration.toNanos();
    }

    public static Timer of(Duration duration) {
        return new Timer(duration);
    }

    public boolean isExpired() {
        // Compares by subtraction so the result stays right even when nanoTime values wrap past
        // Long.MAX_VALUE; a zero duration is expired at once.
        return System.nanoTime() - deadline >= 0;
    }

    public boolean isNotExpired() {
        return !isExpired();
    }
}

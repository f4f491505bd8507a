package com.jallelor.sdk.encoder.stats;

/**
 * A clock that uses a monotonic source (System.nanoTime) for default value, but also exposes
 * a conversion back to nanoseconds since the epoch.
 */
public final class MonotonicClock {
    public static final MonotonicClock INSTANCE = new MonotonicClock();

    /**
     * Fixed once at class load. Results then advance with nanoTime and ignore later changes to the
     * system clock.
     */
    private static final long offsetNanos =
            (System.currentTimeMillis() * 1000000L) - System.nanoTime();

    private MonotonicClock() {
    }

    public final long toWallNanos(long monotonicNanos) {
        return monotonicNanos + offsetNanos;
    }

    public final long currentNanos() {
        return toWallNanos(System.nanoTime());
    }

    public final long currentMillis() {
        return currentNanos() / 1000000L;
    }
}

package com.jallelor.sdk.counter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain fields with no synchronization; only counter is atomic. nextCount and nextIndex return the
 * value before incrementing, so the first call on each returns 0.
 */
public final class CounterState {
    private final AtomicInteger counter = new AtomicInteger();
    private int count;
    private int index;
    private int offset;
    private double ratio;

    public final int getCount() {
        return this.count;
    }

    public final void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * Stores the number of frames the upload share is counted over.
     */
    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int nextCount() {
        int prev = this.count;
        this.count = prev + 1;
        return prev;
    }

    public final int nextIndex() {
        int prev = this.index;
        this.index = prev + 1;
        return prev;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final double getRatio() {
        return this.ratio;
    }

    public final AtomicInteger getCounter() {
        return this.counter;
    }

    public final int getIndex() {
        return this.index;
    }
}

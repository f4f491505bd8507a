package com.jallelor.sdk.counter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain fields with no synchronization; only requestIds is atomic. nextAckedFrame and nextSentFrame return the
 * value before incrementing, so the first call on each returns 0.
 */
public final class CounterState {
    private final AtomicInteger requestIds = new AtomicInteger();
    private int ackedFrames;
    private int sentFrames;
    private int totalFrames;
    private double serverProgress;

    public final int getAckedFrames() {
        return this.ackedFrames;
    }

    public final void setServerProgress(double serverProgress) {
        this.serverProgress = serverProgress;
    }

    /**
     * Stores the number of frames the upload share is counted over.
     */
    public final void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    public final int nextAckedFrame() {
        int prev = this.ackedFrames;
        this.ackedFrames = prev + 1;
        return prev;
    }

    public final int nextSentFrame() {
        int prev = this.sentFrames;
        this.sentFrames = prev + 1;
        return prev;
    }

    public final int getTotalFrames() {
        return this.totalFrames;
    }

    public final double getServerProgress() {
        return this.serverProgress;
    }

    public final AtomicInteger getRequestIds() {
        return this.requestIds;
    }

    public final int getSentFrames() {
        return this.sentFrames;
    }
}

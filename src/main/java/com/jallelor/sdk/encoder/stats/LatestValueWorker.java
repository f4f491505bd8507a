/*
 * Runs its own thread, started in the constructor, that passes only the most recently submitted
 * value to the callback and waits delayMillis between deliveries. A submit replaces any value that
 * has not yet been taken.
 */
package com.jallelor.sdk.encoder.stats;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class LatestValueWorker<T> extends Thread {

    public interface Callback<T> {
        void onValue(T value);
    }

    private BlockingDeque<T> pending = new LinkedBlockingDeque<>(1);
    private Callback<T> callback;
    private boolean running = true;
    private long delayMillis;

    public LatestValueWorker(long delayMillis, Callback<T> callback) {
        this.delayMillis = delayMillis;
        this.callback = callback;
        start();
    }

    public synchronized void submit(T value) {
        // Clearing first keeps the capacity-one deque from rejecting the offer, so the newest
        // value always wins.
        pending.clear();
        pending.offer(value);
    }

    @Override
    public void run() {
        // The first pass uses zero so the first value is handled at once; later passes wait
        // delayMillis before taking.
        long d = 0;
        while (running) {
            try {
                //noinspection BusyWait
                Thread.sleep(d);
                T value = pending.take();
                d = delayMillis;
                if (running) {
                    callback.onValue(value);
                }
            } catch (InterruptedException e) {
                // An interrupt from setDelayMillis or shutdown lands here. The loop then re-checks
                // running and sleeps with the current delay.
                d = delayMillis;
            }
        }
        callback = null;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
        this.interrupt();
    }

    public void shutdown() {
        running = false;
        this.interrupt();
    }
}

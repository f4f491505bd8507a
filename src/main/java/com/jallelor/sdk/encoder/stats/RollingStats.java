/*
 * Tracks min and max over all samples and an average over the last window samples, held in a
 * circular buffer.
 */
package com.jallelor.sdk.encoder.stats;

public class RollingStats {
    private int count = 0;
    private double min = 0;
    private double max = 0;
    private final double[] window;

    public RollingStats(int window) {
        this.window = new double[window];
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized double getAverage() {
        return computeAverage();
    }

    public synchronized double getMax() {
        return max;
    }

    public synchronized double getMin() {
        return min;
    }

    public synchronized void addSample(double t) {
        if (t < min || min == 0) {
            min = t;
        }

        // The first sample sets max, so negative samples are reported too.
        if (t > max || count == 0) {
            max = t;
        }

        final int index = count++;
        // The count modulo the length overwrites the oldest slot. With a window of 3, samples 1,
        // 2, 3, 4 leave 4, 2, 3, whose average is 3.
        window[index % window.length] = t;
    }

    public synchronized float computeAverage() {
        float sum = 0;

        for(double t : window)
            sum += t;

        // Unfilled slots are zero, so dividing by min(count, length) averages only real samples.
        // With no samples this is 0/0, which is NaN.
        return (float) sum / (float) Math.min(count, window.length);
    }
}

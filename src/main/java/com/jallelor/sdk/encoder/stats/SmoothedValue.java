package com.jallelor.sdk.encoder.stats;

import java.util.Date;

public class SmoothedValue {
    private Double value = null;
    private final double timeConstant; // in seconds
    private Double lastInput = null;
    private Date lastUpdate = null;

    /**
     * Create a new filtered value with the given time constant.
     *
     * @param timeConstant in seconds.
     */
    public SmoothedValue(double timeConstant) {
        this.timeConstant = timeConstant;
    }

    public Double getValue() {
        return value;
    }

    public void reset() {
        value = null;
        lastInput = null;
        lastUpdate = null;
    }

    /**
     * Add a new sample to this filter.
     *
     * @param x the new sample on the time series.
     * @return the filtered value.
     */
    public Double update(Double x) {
        final Date now = new Date();

        // The first sample seeds the filter unchanged. x must not be null, since store unboxes it.
        if (lastUpdate == null)
            store(x, x);
        else {
            final double dt = (now.getTime() - lastUpdate.getTime()) / 1000.0;
            // A second sample within the same millisecond is dropped and the previous value is
            // returned.
            if (dt == 0)
                return value;

            // Exponential filter that assumes the input moved linearly from lastInput to x over
            // dt. With dt equal to timeConstant, the weights are about 0.368, 0.264 and 0.368,
            // summing to 1.
            final double a = dt / timeConstant;
            final double ea = Math.exp(-a);
            final double eaOnA = (1 - ea) / a;
            store(value * ea + (eaOnA - ea) * lastInput + (1 - eaOnA) * x, x);
        }

        return value;
    }

    private void store(double value, double lastInput) {
        this.value = value;
        this.lastInput = lastInput;
        this.lastUpdate = new Date();
    }
}

/*
 * Holds an immutable average, min and max of a series and serialises them as a JSON object under
 * the keys avg, min and max.
 */
package com.jallelor.sdk.encoder.stats;

import org.json.JSONException;
import org.json.JSONObject;

public final class Summary {
    private final double average;
    private final double min;
    private final double max;

    public Summary(double average, double min, double max, int count) {
        this.average = average;
        this.min = min;
        this.max = max;
    }

    public final double getAverage() {
        return average;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // The org.json put method throws JSONException for NaN or infinite doubles.
        o.put("avg", average);
        o.put("min", min);
        o.put("max", max);
        return o;
    }
}

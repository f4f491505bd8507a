/*
 * Smooths a rectangle over time by running each edge through its own SmoothedValue with the same
 * time constant T. Each update feeds the four edges and copies the filtered results into the
 * public fields, which toRectF turns back into floats.
 */
package com.jallelor.sdk.encoder.stats;

import android.graphics.RectF;
import com.jallelor.sdk.utils.OrientationUtils;

public class SmoothedRect {
    private final SmoothedValue leftFilter;
    private final SmoothedValue topFilter;
    private final SmoothedValue rightFilter;
    private final SmoothedValue bottomFilter;

    public double left;
    public double right;
    public double top;
    public double bottom;

    public SmoothedRect(double T) {
        leftFilter = new SmoothedValue(T);
        topFilter = new SmoothedValue(T);
        rightFilter = new SmoothedValue(T);
        bottomFilter = new SmoothedValue(T);
    }

    public void update(RectF rect) {
        leftFilter.update(OrientationUtils.toDouble(rect.left));
        // Each field is read right after its update so it reflects this sample. The first update
        // after construction or reset yields the raw edge.
        left = leftFilter.getValue();
        topFilter.update(OrientationUtils.toDouble(rect.top));
        top = topFilter.getValue();
        rightFilter.update(OrientationUtils.toDouble(rect.right));
        right = rightFilter.getValue();
        bottomFilter.update(OrientationUtils.toDouble(rect.bottom));
        bottom = bottomFilter.getValue();
    }

    /**
     * Only the filters are cleared; the public fields keep their last values until the next
     * update.
     */
    public void reset() {
        leftFilter.reset();
        topFilter.reset();
        rightFilter.reset();
        bottomFilter.reset();
    }

    public RectF toRectF() {
        return new RectF(
                OrientationUtils.toFloat(left),
                OrientationUtils.toFloat(top),
                OrientationUtils.toFloat(right),
                OrientationUtils.toFloat(bottom)
        );
    }
}

package com.jallelor.sdk.quality;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Grey-level (luma) histogram of a bitmap.
 */
public class Histogram {
    private final int[] counts = new int[256];
    private final int total;

    public Histogram(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            final int grey = (int) Math.round(0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
            counts[Math.min(255, grey)]++;
        }
        total = pixels.length;
    }

    /**
     * The lowest grey level (0-255) at or below which the given fraction (0-1) of the pixels lie;
     * 0.5 gives the median.
     */
    public double percentile(double fraction) {
        final double wanted = Math.max(0, Math.min(1, fraction)) * total;
        int seen = 0;
        for (int level = 0; level < counts.length; level++) {
            seen += counts[level];
            if (seen >= wanted && seen > 0) return level;
        }
        return 255;
    }
}

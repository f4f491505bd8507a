/*
 * Scores image sharpness as the variance of a 4-neighbour Laplacian over each interior pixel,
 * skipping the one-pixel border. A low variance means few strong edges. The per-pixel responses
 * are kept in a reused buffer so that the mean can be found before the squared deviations are
 * summed.
 */
package com.jallelor.sdk.encoder.stats;

import android.graphics.Bitmap;

public class BlurDetector {
    private int[] laplacians = new int[0];

    public double laplacianVariance(Bitmap bmp) {
        final int sz = (bmp.getHeight() - 2) * (bmp.getWidth() - 2);
        // The buffer is reallocated only when the interior size changes, so repeated frames of the
        // same size reuse one array.
        if (sz != laplacians.length) {
            laplacians = new int[sz];
        }

        int sum = 0;
        int idx = 0;
        for (int y = 1; y < bmp.getHeight() - 1; y++) {
            for (int x = 1; x < bmp.getWidth() - 1; x++) {
                final int d = laplacian(bmp, x, y);
                sum += d;
                laplacians[idx++] = d;
            }
        }

        final double mu = sum / (double) sz;

        double variance = 0;
        for (int d : laplacians) {
            double dd = d - mu;
            variance += dd * dd;
        }

        return variance / (double) sz;
    }

    private int getGray(Bitmap bmp, int x, int y) {
        int px = bmp.getPixel(x, y);
        // Keeps only the lowest 8 bits of the ARGB int, which is the blue channel, as the
        // intensity.
        return 0x00FF & px;
    }

    private int laplacian(Bitmap bmp, int x, int y) {
        return getGray(bmp, x, y - 1) + getGray(bmp, x - 1, y) - 4 * getGray(bmp, x, y) + getGray(bmp, x + 1, y) + getGray(bmp, x, y + 1);
    }
}

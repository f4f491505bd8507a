package com.jallelor.sdk.quality;

import android.graphics.Bitmap;

public final class FrameUtils {
    /** The constant "A" the quality expressions may use: a neutral factor of one. */
    private static final double FRAME_VALUE = 1.0;

    private FrameUtils() {
    }

    public static double getFrameValue() {
        return FRAME_VALUE;
    }

    /**
     * Cuts the given region out of the bitmap, clamped to its bounds; at least one pixel is kept.
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        final int left = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        final int top = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        final int w = Math.max(1, Math.min(width, bitmap.getWidth() - left));
        final int h = Math.max(1, Math.min(height, bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, w, h);
    }
}

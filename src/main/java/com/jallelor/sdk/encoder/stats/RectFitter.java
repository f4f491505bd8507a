/*
 * Computes a centred rectangle with a 3:4 width-to-height shape that covers 90% of whichever
 * screen dimension limits it.
 */
package com.jallelor.sdk.encoder.stats;

import android.graphics.RectF;

public final class RectFitter {

    private static final float TARGET_RETRACTION = 0.9F;
    private static final float TARGET_WH_RATIO = 3.0F / 4.0F;
    
    @SuppressWarnings("SameParameterValue")
    private static float[] landscapeSize(float height) {
        float h = height * TARGET_RETRACTION;
        float w = h * TARGET_WH_RATIO;
        return new float[]{w, h};
    }
    
    @SuppressWarnings("SameParameterValue")
    private static float[] portraitSize(float width) {
        float w = width * TARGET_RETRACTION;
        float h = w / TARGET_WH_RATIO;
        return new float[] { w, h };
    }

    private static float[] fitSize(float width, float height) {
        // When the screen is narrower than 3:4, the width limits the box. For 1080x1920 this gives
        // 972x1296 at left 54, top 312. For 1920x1080 the height limits it instead, giving 729x972
        // at left 595.5, top 54.
        if (TARGET_WH_RATIO > width / height) {
            return portraitSize(width);
        } else {
            return landscapeSize(height);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static RectF centeredFit(int screenWidth, int screenHeight) {
        float[] size = fitSize(screenWidth, screenHeight);
        float left = (screenWidth - size[0]) / 2.0F;
        float top = (screenHeight - size[1]) / 2.0F;
        RectF rect = new RectF(left, top, left + size[0], top + size[1]);
        return rect;
    }
}

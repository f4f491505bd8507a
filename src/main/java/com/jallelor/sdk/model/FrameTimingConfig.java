/*
 * Holds seven frame timing values, built either from explicit ints, from a JSON object with short
 * keys, or from defaults(). The JSON defaults and defaults() use the same seven numbers, so an
 * empty object equals defaults().
 */
package com.jallelor.sdk.model;

import org.json.JSONObject;

public class FrameTimingConfig {
    public final int analysisFrameCount;
    public final int captureFrameCount;
    /**
     * Stored as float, but every constructor supplies an int, so it always holds a whole number.
     */
    public final float frameSpacing;
    public final int lowFrameDelay;
    public final int processFrameCount;
    public final int upperFrameDelay;
    public final int faceFrameCount;

    public FrameTimingConfig(int frameSpacing, int faceFrameCount, int captureFrameCount, int processFrameCount, int analysisFrameCount, int lowFrameDelay, int upperFrameDelay) {
        this.frameSpacing = frameSpacing;
        this.faceFrameCount = faceFrameCount;
        this.captureFrameCount = captureFrameCount;
        this.processFrameCount = processFrameCount;
        this.analysisFrameCount = analysisFrameCount;
        this.lowFrameDelay = lowFrameDelay;
        this.upperFrameDelay = upperFrameDelay;
    }

    /**
     * optInt falls back to the listed default when a key is absent or cannot be read as a number.
     * For example, {"frs":4000} gives frameSpacing 4000.0, with every other field at its default.
     */
    public FrameTimingConfig(JSONObject timing) {
        this.frameSpacing = timing.optInt("frs", 3500);
        this.faceFrameCount = timing.optInt("fpf", 2);
        this.captureFrameCount = timing.optInt("cfc", 1);
        this.processFrameCount = timing.optInt("pfc", 2);
        this.analysisFrameCount = timing.optInt("afc", 2);
        this.lowFrameDelay = timing.optInt("lfd", 250);
        this.upperFrameDelay = timing.optInt("ufd", 800);
    }

    public static FrameTimingConfig defaults() {
        // Argument order follows the constructor: frameSpacing 3500, faceFrameCount 2,
        // captureFrameCount 1, processFrameCount 2, analysisFrameCount 2, lowFrameDelay 250,
        // upperFrameDelay 800.
        return new FrameTimingConfig(3500, 2, 1, 2, 2, 250, 800);
    }
}

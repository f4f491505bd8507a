package com.jallelor.sdk.quality;

import android.content.Context;
import android.text.TextUtils;

import com.jallelor.sdk.debug.DebugFormat;
import com.jallelor.sdk.encoder.stats.PlatformUtils;
import com.jallelor.sdk.encoder.stats.SmoothedValue;

import java.util.Objects;

/**
 * Evaluates configured expressions each frame against smoothed brightness, smoothed face size and
 * histogram percentiles. Most state is guarded by the instance lock.
 */
public class SignalQualityTracker {
    private static final String LOG_TAG = "\uD83D\uDD6F " + SignalQualityTracker.class.getSimpleName();

    private final QualityExpressions sourceData;
    private final com.jallelor.sdk.config.SettingsSource settingsSource;

    private final SmoothedValue brightnessFilter = new SmoothedValue(0.4);
    private final SmoothedValue sizeFilter = new SmoothedValue(0.4);

    private Double cachedScore = null;
    private double minBrightness = 0.01;
    private double lastFaceDistance = 0;
    private double lastSize = 0;
    private double targetSize = 1.8;
    private double scoreValue = 100;
    private double baseValue = 0;
    private Histogram lowPassFilter;
    private Histogram activeFilter;
    private com.jallelor.sdk.config.QualitySettings currentSettings = null;


    private boolean hasSettings = false;
    private boolean hasTarget = false;
    private boolean hasFloor = false;
    private double rawScore = 0;
    private double defaultScore = 0;
    private double extendedScore = 0;
    private boolean finallyFlag = false;
    private boolean packageFlag = false;
    private boolean privateFlag = false;
    private double abstractScore = 1;
    private ExpressionEvaluator importFilter;
    private ExpressionEvaluator nativeFilter;
    private ExpressionEvaluator publicFilter;
    private ExpressionEvaluator returnFilter;
    private ExpressionEvaluator staticFilter;
    private ExpressionEvaluator switchFilter;
    private ExpressionEvaluator throwFilter;
    private ExpressionEvaluator whileFilter;
    private boolean continueFlag = false;
    private boolean strictFlag = false;
    private double elapsedSeconds = 0;

    private QualitySnapshot lastSnapshot = null;

    SignalQualityTracker(Context context, final QualityExpressions sourceData, final com.jallelor.sdk.config.SettingsSource settingsSource) {
        this.settingsSource = settingsSource;
        this.sourceData = sourceData;
        initFilters();
    }

    String getDebugInfo() {
        // The string stays empty until the first computeScores call.
        if (this.lastSnapshot == null) return "";

        return TextUtils.join("\n", new String[]{
                "<- tc: " + sourceData.getTcText(),
                "<- tf: " + sourceData.getTfText(),
                "<- tb: " + sourceData.getTbText(),
                "<- sd: " + sourceData.getSdText(),
                "<- ev: " + sourceData.getEvText(),
                "<- su: " + sourceData.getSuText(),
                "<- sl: " + sourceData.getSlText(),
                "<- cl: " + sourceData.getClText(),

                "A = " + DebugFormat.format(lastSnapshot.frameValue),
                "F = " + DebugFormat.format(lastSnapshot.baseValue) + " z = " + DebugFormat.format(lastSnapshot.zoom),

                "a = " + DebugFormat.format(lastSnapshot.faceDistance),
                "c = " + DebugFormat.format(lastSnapshot.brightness),
                "e = " + DebugFormat.format(lastSnapshot.rawScore),
                "h[o](0.5) = " + DebugFormat.format(lastSnapshot.histogramMedian) + " [" + DebugFormat.format(lastSnapshot.lockedHistogramMedian) + "]",
                "i = " + DebugFormat.format(lastSnapshot.scoreValue),
                "n = " + DebugFormat.format(lastSnapshot.targetSize),
                "s[o] = " + DebugFormat.format(lastSnapshot.size) + " [" + DebugFormat.format(lastSnapshot.targetRatio) + "]",
                "t = " + DebugFormat.format(lastSnapshot.minBrightness),
                "v[o] = " + DebugFormat.format(lastSnapshot.defaultScore) + " [" + DebugFormat.format(lastSnapshot.extendedScore) + "]",

                "p = " + DebugFormat.format(lastSnapshot.elapsedSeconds),
                "ld = " + (lastSnapshot.usesCamera2 ? 2 : 1),

                "-> tc = " + lastSnapshot.tc + " tf = " + lastSnapshot.tf + " tb = " + lastSnapshot.tb + " sd = " +
                        DebugFormat.formatCompact(lastSnapshot.sd) + " su = " + lastSnapshot.su + " sl = " + lastSnapshot.sl
        });
    }

    private synchronized QualitySnapshot snapshot() {
        return new QualitySnapshot(
                baseValue,
                FrameUtils.getFrameValue(),
                lastFaceDistance,
                getMinBrightness(),
                rawScore,
                normalizeSecondary(0.5),
                normalizeScore(0.5),
                scoreValue,
                hasSettings,
                targetSize,
                hasTarget,
                getLastSize(),
                getTargetRatio(),
                minBrightness,
                hasFloor,
                defaultScore,
                getTargetSize(),
                extendedScore,
                privateFlag,
                finallyFlag,
                packageFlag,
                abstractScore,
                continueFlag,
                strictFlag,
                elapsedSeconds,
                currentSettings != null ? currentSettings.getAlpha() : null,
                currentSettings != null ? currentSettings.getBeta() : null,
                currentSettings != null ? currentSettings.getGamma() : null,
                currentSettings != null ? currentSettings.getDelta() : null,
                currentSettings != null ? currentSettings.getEpsilon() : null,
                currentSettings != null ? currentSettings.getZeta() : null,
                currentSettings != null ? currentSettings.getEta() : null,
                currentSettings != null ? currentSettings.getTheta() : null,
                currentSettings != null ? currentSettings.getIota() : null,
                currentSettings != null ? currentSettings.getKappa() : null,
                currentSettings != null ? currentSettings.getLambda() : null,
                currentSettings != null ? currentSettings.getMu() : null,
                currentSettings != null ? currentSettings.getNu() : null,
                currentSettings != null ? currentSettings.getXi() : null
        );
    }

    private static double evaluateClamp(String id, ExpressionEvaluator.Arguments ctx) {
        // The arguments are consumed in order: value, min, max.
        final double value = ctx.next();
        final double minValue = ctx.next();
        final double maxValue = ctx.next();
        return PlatformUtils.clampDouble(value, minValue, maxValue);
    }

    /**
     * Comparisons yield 1.0 or 0.0 so they combine with & and |, and so flag checks can test for
     * exactly 1.0.
     */
    private static double greaterThan(double a, char id, double b) { return a > b ? 1.0 : 0.0; }
    private static double lessThan(double a, char id, double b) { return a < b ? 1.0 : 0.0; }
    private static double greaterOrEqual(double a, char id, double b) { return a >= b ? 1.0 : 0.0; }
    private static double lessOrEqual(double a, char id, double b) { return a <= b ? 1.0 : 0.0; }
    /**
     * Returns 1 only when both operands are exactly 1.0. Any other nonzero value counts as false.
     */
    private static double notEqualBoth(double a, char id, double b) { return 1.0 == a && 1.0 == b ? 1.0 : 0.0; }
    /**
     * Returns 1 when either operand is exactly 1.0.
     */
    private static double notEqualEither(double a, char id, double b) { return 1.0 == a || 1.0 == b ? 1.0 : 0.0; }

    private double normalizeScore(double value) {
        // Locked values from reset() take priority over live ones. The result is -1 without a
        // histogram or a size. percentile/255 maps 0–255 to 0–1; for example, 128 gives about
        // 0.502.
        final Double cachedScore = this.cachedScore != null ? this.cachedScore : sizeFilter.getValue();
        Histogram lowPassFilter = activeFilter != null ? activeFilter : this.lowPassFilter;
        final double normalizedSize = lowPassFilter != null && cachedScore != null ? lowPassFilter.percentile(value) / 255.0 : -1;
        return normalizedSize;
    }

    private double normalizeSecondary(double value) {
        // This uses only live values, and returns -1 until a face size and a histogram exist.
        return sizeFilter.getValue() != null && lowPassFilter != null ? lowPassFilter.percentile(value) / 255.0 : -1;
    }

    private double evaluateExpression(ExpressionEvaluator filter, String value) {
        // Variables are rebound on every call so expressions see current state. Parse or
        // evaluation errors are rethrown unchecked.
        try {
            return filter
                    .setVariable("a", lastFaceDistance)
                    .setVariable("c", getMinBrightness())
                    .setVariable("e", rawScore)
                    .setVariable("i", scoreValue)
                    .setVariable("n", targetSize)
                    .setVariable("s", getLastSize())
                    .setVariable("so", getTargetRatio())
                    .setVariable("t", minBrightness)
                    .setVariable("v", defaultScore)
                    .setVariable("vo", extendedScore)
                    .setVariable("z", getTargetSize())
                    .setVariable("F", baseValue)
                    .evaluate(value);
        } catch (ExpressionException throwable) {
            throw new ExpressionEvaluationException(throwable);
        }
    }

    private double evaluatePeakHelper(String value, ExpressionEvaluator.Arguments state) {
        return this.normalizeScore(state.next());
    }

    private double evaluateLowHelper(String value, ExpressionEvaluator.Arguments state) {
        return this.normalizeSecondary(state.next());
    }

    /**
     * Each expression gets its own evaluator, so "p" bound for timeout or face-lost does not reach
     * the others.
     */
    private void initFilters() {
        throwFilter = buildFilterChain();
        whileFilter = buildFilterChain();
        importFilter = buildFilterChain();
        nativeFilter = buildFilterChain();
        publicFilter = buildFilterChain();
        returnFilter = buildFilterChain();
        staticFilter = buildFilterChain();
        switchFilter = buildFilterChain();
    }

    // Every evaluator gets the same functions, comparison/logic operators and constants
    private ExpressionEvaluator buildFilterChain() {
        return new ExpressionEvaluator()
                .addFunction("clamp", SignalQualityTracker::evaluateClamp)
                .addOperator(new ExpressionEvaluator.Operator('>', 10, 10, 66, false, SignalQualityTracker::greaterThan))
                .addOperator(new ExpressionEvaluator.Operator('<', 10, 10, 66, false, SignalQualityTracker::lessThan))
                .addOperator(new ExpressionEvaluator.Operator('&', 5, 5, 66, false, SignalQualityTracker::notEqualBoth))
                .addOperator(new ExpressionEvaluator.Operator('|', 5, 5, 66, false, SignalQualityTracker::notEqualEither))
                .addOperator(new ExpressionEvaluator.Operator('£', 10, 10, 66, false, SignalQualityTracker::greaterOrEqual))
                .addOperator(new ExpressionEvaluator.Operator('€', 10, 10, 66, false, SignalQualityTracker::lessOrEqual))

                .addFunction("h", this::evaluateLowHelper)
                .addFunction("ho", this::evaluatePeakHelper)

                .setConstant("A", FrameUtils.getFrameValue())

                .setVariable("F", this.baseValue);
    }

    private double getLastSize() {
        return PlatformUtils.firstNonNull(sizeFilter.getValue(), -1.0);
    }

    private double getMinBrightness() {
        return PlatformUtils.firstNonNull(brightnessFilter.getValue(), -1.0);
    }

    private double getTargetSize() {
        Double value = settingsSource.getZoom();

        if (value == null) {
            value = 1.0;
        }

        return value;
    }

    private double computeInformationGain() {
        // This is log2(targetSize² / minBrightness). For example, 1.8 and 0.01 give log2(324) ≈
        // 8.34. It is 0 when either input is not positive.
        return minBrightness > 0 && targetSize > 0
                ? Math.log((targetSize * targetSize) / minBrightness) / Math.log(2)
                : 0;
    }

    private double computeLogValue() {
        // Returns -1 when no brightness exists. A smoothed brightness of 0 gives negative
        // infinity.
        return brightnessFilter.getValue() == null ? -1 : Math.log(brightnessFilter.getValue()) / Math.log(2);
    }

    private double getTargetRatio() {
        return PlatformUtils.firstNonNull(cachedScore, getLastSize());
    }

    private void updateLux() {
        final double lux = evaluateExpression(switchFilter, sourceData.getLuxExpression());
        // Lux outside 0–100000, or minBrightness above 10, leaves the smoothed brightness
        // unchanged.
        if (lux < 0 || lux > 100000 || minBrightness > 10) {
            final String str = "C.Lux error: the value of %f is out of range!";
            String.format(str, lux);
        } else {
            brightnessFilter.update(lux);
        }
    }

    synchronized QualitySnapshot computeScores(boolean isCamera1) {
        rawScore = computeInformationGain();
        // A size from settings wins. A value of 0 means unset, and then log2 of the smoothed
        // brightness is used. That brightness comes from earlier frames, because updateLux runs
        // below.
        double targetSize = lastSize != 0 ? lastSize : computeLogValue();

        defaultScore = targetSize;
        extendedScore = targetSize;

        // Only Camera1 evaluates defaultScore; other cameras keep the size-based value.
        if (isCamera1) {
            defaultScore = evaluateExpression(publicFilter, sourceData.getDefaultScoreExpression());
        }

        // Lux is updated before the flag expressions, so they see this frame's brightness as "c".
        updateLux();
        // A flag is set only when its expression yields exactly 1.0.
        finallyFlag = evaluateExpression(whileFilter, sourceData.getTooCloseExpression()) == 1.0;
        packageFlag = evaluateExpression(throwFilter, sourceData.getTooFarExpression()) == 1.0;
        privateFlag = evaluateExpression(importFilter, sourceData.getTooBrightExpression()) == 1.0;
        abstractScore = evaluateExpression(nativeFilter, sourceData.getScoreExpression());

        return lastSnapshot = snapshot();
    }

    /**
     * These getters return results from the last computeScores or applySettings call.
     */
    synchronized double getScore() { return abstractScore; }
    synchronized boolean hasSettingsFlag() { return privateFlag; }
    synchronized boolean isFinallyFlagSet() { return finallyFlag; }
    synchronized boolean hasFloorFlag() { return packageFlag; }

    synchronized boolean updateFaceTimeout(long elapsedMillis) {
        // Milliseconds become seconds (2500 → 2.5) and are exposed as "p" to this evaluator only.
        elapsedSeconds = elapsedMillis / 1000d;
        final double value = evaluateExpression(staticFilter.setVariable("p", elapsedSeconds), sourceData.getTimeoutExpression());
        return strictFlag = value == 1.0;
    }

    synchronized boolean updateFaceLost(long elapsedMillis) {
        elapsedSeconds = elapsedMillis / 1000d;
        final double value = evaluateExpression(returnFilter.setVariable("p", elapsedSeconds), sourceData.getFaceLostExpression());
        return continueFlag = value == 1.0;
    }

    synchronized void applySettings(com.jallelor.sdk.config.QualitySettings settings) {
        Objects.toString(settings);
        // settings must be non-null. Each absent value falls back to its default, and the has*
        // flags record which values were supplied.
        this.lastFaceDistance = PlatformUtils.firstNonNull(settings.getFaceDistance(), 0.0);
        final Double maxBrightness = settings.getMaxBrightness();
        this.hasSettings = maxBrightness != null;
        this.scoreValue = PlatformUtils.firstNonNull(maxBrightness, 100.0);
        final Double targetFaceSize = settings.getTargetFaceSize();
        this.hasTarget = targetFaceSize != null;
        this.targetSize = PlatformUtils.firstNonNull(targetFaceSize, 1.8);
        this.lastSize = PlatformUtils.firstNonNull(settings.getSize(), 0.0);
        final Double minFaceBrightness = settings.getMinFaceBrightness();
        this.hasFloor = minFaceBrightness != null;
        this.minBrightness = PlatformUtils.firstNonNull(minFaceBrightness, 0.01);
        // Unlike the other fields, an absent base value keeps the previous one.
        this.baseValue = PlatformUtils.firstNonNull(settings.getBaseValue(), this.baseValue);
        this.currentSettings = settings;
    }

    synchronized void setCachedScore(Double value) {
        if (value != null) {
            sizeFilter.update(value);
        } else {
            sizeFilter.reset();
        }
    }

    synchronized void setBaseValue(Float value) {
        if (value != null) {
            baseValue = value;
        }
    }

    synchronized void reset() {
        // Locks the current histogram and smoothed size for "ho" and "so". If no size is smoothed
        // yet, the live value is used instead.
        activeFilter = lowPassFilter;
        cachedScore = sizeFilter.getValue();
        extendedScore = defaultScore;
    }

    synchronized void setLowPassSource(Histogram source) {
        // The histogram is replaced, not merged, and null means no face.
        lowPassFilter = source;
    }
}

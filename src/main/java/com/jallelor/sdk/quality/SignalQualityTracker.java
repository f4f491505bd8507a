/*
 * Holds the camera, face and brightness inputs for quality scoring and evaluates configurable
 * expressions from QualityExpressions against them. Each of the eight ExpressionEvaluators is
 * built with the same clamp function, comparison and logic operators, histogram functions h and
 * ho, and constant A. Before every evaluation, evaluateExpression binds the current inputs as
 * variables. computeScores derives the exposure value and v/vo, updates smoothed lux, sets the
 * too-close, too-far and too-bright flags and the score, and records a QualitySnapshot for
 * getDebugInfo. reset freezes the current histogram and face size as the locked reference. Every
 * package-level method that changes state is synchronized.
 */
package com.jallelor.sdk.quality;

import android.content.Context;
import android.text.TextUtils;

import com.jallelor.sdk.debug.DebugFormat;
import com.jallelor.sdk.encoder.stats.PlatformUtils;
import com.jallelor.sdk.encoder.stats.SmoothedValue;


public class SignalQualityTracker {
    private static final String LOG_TAG = "\uD83D\uDD6F " + SignalQualityTracker.class.getSimpleName();

    private final QualityExpressions sourceData;
    private final com.jallelor.sdk.config.SettingsSource settingsSource;

    /**
     * luxFilter is fed by updateLux and sizeFilter by setFaceSize. Either can hold a null value,
     * which the getters turn into -1.
     */
    private final SmoothedValue luxFilter = new SmoothedValue(0.4);
    private final SmoothedValue sizeFilter = new SmoothedValue(0.4);

    /**
     * Null until reset runs; until then getLockedFaceSize falls back to the current smoothed size.
     */
    private Double lockedFaceSize = null;
    /**
     * These defaults apply whenever the settings omit a value; the has* flags below record whether
     * a real value arrived.
     */
    private double exposureTime = 0.01;
    private double focusDistance = 0;
    /**
     * The settings' size; when non-zero it replaces the log2 lux value as v and vo in
     * computeScores.
     */
    private double lastSize = 0;
    private double fNumber = 1.8;
    private double iso = 100;
    private double faceScale = 0;
    private Histogram histogram;
    private Histogram lockedHistogram;
    /**
     * Null until applySettings, and then snapshot passes null for each of the Greek-letter
     * settings fields.
     */
    private com.jallelor.sdk.config.QualitySettings currentSettings = null;


    private boolean hasIso = false;
    private boolean hasFNumber = false;
    private boolean hasExposureTime = false;
    private double exposureValue = 0;
    private double defaultScore = 0;
    private double extendedScore = 0;
    private boolean tooClose = false;
    private boolean tooFar = false;
    private boolean tooBright = false;
    private double qualityScore = 1;
    private ExpressionEvaluator tooBrightEvaluator;
    private ExpressionEvaluator scoreEvaluator;
    private ExpressionEvaluator defaultScoreEvaluator;
    private ExpressionEvaluator faceLostEvaluator;
    private ExpressionEvaluator timeoutEvaluator;
    private ExpressionEvaluator luxEvaluator;
    private ExpressionEvaluator tooFarEvaluator;
    private ExpressionEvaluator tooCloseEvaluator;
    private boolean faceLost = false;
    private boolean faceTimedOut = false;
    /**
     * The last p value, in seconds, from either updateFaceTimeout or updateFaceLost.
     */
    private double elapsedSeconds = 0;

    private QualitySnapshot lastSnapshot = null;

    SignalQualityTracker(Context context, final QualityExpressions sourceData, final com.jallelor.sdk.config.SettingsSource settingsSource) {
        this.settingsSource = settingsSource;
        this.sourceData = sourceData;
        initEvaluators();
    }

    String getDebugInfo() {
        // Empty until computeScores has stored a first snapshot.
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
                "F = " + DebugFormat.format(lastSnapshot.faceScale) + " z = " + DebugFormat.format(lastSnapshot.zoom),

                "a = " + DebugFormat.format(lastSnapshot.focusDistance),
                "c = " + DebugFormat.format(lastSnapshot.lux),
                "e = " + DebugFormat.format(lastSnapshot.exposureValue),
                "h[o](0.5) = " + DebugFormat.format(lastSnapshot.histogramMedian) + " [" + DebugFormat.format(lastSnapshot.lockedHistogramMedian) + "]",
                "i = " + DebugFormat.format(lastSnapshot.iso),
                "n = " + DebugFormat.format(lastSnapshot.fNumber),
                "s[o] = " + DebugFormat.format(lastSnapshot.faceSize) + " [" + DebugFormat.format(lastSnapshot.lockedFaceSize) + "]",
                "t = " + DebugFormat.format(lastSnapshot.exposureTime),
                "v[o] = " + DebugFormat.format(lastSnapshot.defaultScore) + " [" + DebugFormat.format(lastSnapshot.extendedScore) + "]",

                "p = " + DebugFormat.format(lastSnapshot.elapsedSeconds),
                "ld = " + (lastSnapshot.usesCamera2 ? 2 : 1),

                "-> tc = " + lastSnapshot.tc + " tf = " + lastSnapshot.tf + " tb = " + lastSnapshot.tb + " sd = " +
                        DebugFormat.formatCompact(lastSnapshot.sd) + " su = " + lastSnapshot.su + " sl = " + lastSnapshot.sl
        });
    }

    /**
     * Captures the current inputs and results, including both histogram medians at 0.5, for debug
     * output and for the caller's QualityResult.
     */
    private synchronized QualitySnapshot snapshot() {
        return new QualitySnapshot(
                faceScale,
                FrameUtils.getFrameValue(),
                focusDistance,
                getSmoothedLux(),
                exposureValue,
                histogramPercentile(0.5),
                lockedHistogramPercentile(0.5),
                iso,
                hasIso,
                fNumber,
                hasFNumber,
                getFaceSize(),
                getLockedFaceSize(),
                exposureTime,
                hasExposureTime,
                defaultScore,
                getZoom(),
                extendedScore,
                tooBright,
                tooClose,
                tooFar,
                qualityScore,
                faceLost,
                faceTimedOut,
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

    /**
     * Takes three arguments in order (value, min, max), so clamp(s, 0, 1) limits s to 0–1.
     */
    private static double evaluateClamp(String id, ExpressionEvaluator.Arguments ctx) {
        final double value = ctx.next();
        final double minValue = ctx.next();
        final double maxValue = ctx.next();
        return PlatformUtils.clampDouble(value, minValue, maxValue);
    }

    /**
     * Comparisons yield 1.0 or 0.0 so they can be chained with & and |, which treat only exactly
     * 1.0 as true; 0.5 & 1 gives 0.
     */
    private static double greaterThan(double a, char id, double b) { return a > b ? 1.0 : 0.0; }
    private static double lessThan(double a, char id, double b) { return a < b ? 1.0 : 0.0; }
    private static double greaterOrEqual(double a, char id, double b) { return a >= b ? 1.0 : 0.0; }
    private static double lessOrEqual(double a, char id, double b) { return a <= b ? 1.0 : 0.0; }
    private static double bothTrue(double a, char id, double b) { return 1.0 == a && 1.0 == b ? 1.0 : 0.0; }
    private static double eitherTrue(double a, char id, double b) { return 1.0 == a || 1.0 == b ? 1.0 : 0.0; }

    private double lockedHistogramPercentile(double value) {
        // A face size is required, either the locked one or the current smoothed one. The locked
        // histogram is used when reset has run, otherwise the current one.
        final Double lockedFaceSize = this.lockedFaceSize != null ? this.lockedFaceSize : sizeFilter.getValue();
        Histogram histogram = lockedHistogram != null ? lockedHistogram : this.histogram;
        // The percentile is scaled from 0–255 to 0–1, so 51 gives 0.2. The result is -1 when there
        // is no histogram or no size.
        final double normalizedSize = histogram != null && lockedFaceSize != null ? histogram.percentile(value) / 255.0 : -1;
        return normalizedSize;
    }

    private double histogramPercentile(double value) {
        // Returns -1 after a frame without a face, because setFaceSize(null) empties the size
        // filter.
        return sizeFilter.getValue() != null && histogram != null ? histogram.percentile(value) / 255.0 : -1;
    }

    private double evaluateExpression(ExpressionEvaluator filter, String value) {
        try {
            // Variables are set on the shared evaluator right before evaluate, so each expression
            // sees the latest state.
            return filter
                    .setVariable("a", focusDistance)
                    .setVariable("c", getSmoothedLux())
                    .setVariable("e", exposureValue)
                    .setVariable("i", iso)
                    .setVariable("n", fNumber)
                    .setVariable("s", getFaceSize())
                    .setVariable("so", getLockedFaceSize())
                    .setVariable("t", exposureTime)
                    .setVariable("v", defaultScore)
                    .setVariable("vo", extendedScore)
                    .setVariable("z", getZoom())
                    .setVariable("F", faceScale)
                    .evaluate(value);
        } catch (ExpressionException throwable) {
            // Callers see only ExpressionEvaluationException, whatever the expression fault.
            throw new ExpressionEvaluationException(throwable);
        }
    }

    private double evaluateLockedHistogram(String value, ExpressionEvaluator.Arguments state) {
        // h and ho take one argument, the percentile fraction, such as h(0.5) for the median.
        return this.lockedHistogramPercentile(state.next());
    }

    private double evaluateHistogram(String value, ExpressionEvaluator.Arguments state) {
        return this.histogramPercentile(state.next());
    }

    private void initEvaluators() {
        // Separate instances keep variables set on one, such as p on the timeout and face-lost
        // evaluators, out of the others.
        tooFarEvaluator = buildEvaluator();
        tooCloseEvaluator = buildEvaluator();
        tooBrightEvaluator = buildEvaluator();
        scoreEvaluator = buildEvaluator();
        defaultScoreEvaluator = buildEvaluator();
        faceLostEvaluator = buildEvaluator();
        timeoutEvaluator = buildEvaluator();
        luxEvaluator = buildEvaluator();
    }

    // Every evaluator gets the same functions, comparison/logic operators and constants
    private ExpressionEvaluator buildEvaluator() {
        return new ExpressionEvaluator()
                .addFunction("clamp", SignalQualityTracker::evaluateClamp)
                .addOperator(new ExpressionEvaluator.Operator('>', 10, 10, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::greaterThan))
                .addOperator(new ExpressionEvaluator.Operator('<', 10, 10, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::lessThan))
                .addOperator(new ExpressionEvaluator.Operator('&', 5, 5, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::bothTrue))
                .addOperator(new ExpressionEvaluator.Operator('|', 5, 5, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::eitherTrue))
                .addOperator(new ExpressionEvaluator.Operator('£', 10, 10, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::greaterOrEqual))
                .addOperator(new ExpressionEvaluator.Operator('€', 10, 10, ExpressionEvaluator.BOTH_SIDES, false, SignalQualityTracker::lessOrEqual))

                .addFunction("h", this::evaluateHistogram)
                .addFunction("ho", this::evaluateLockedHistogram)

                .setConstant("A", FrameUtils.getFrameValue())

                .setVariable("F", this.faceScale);
    }

    private double getFaceSize() {
        // -1 when the size filter is empty.
        return PlatformUtils.firstNonNull(sizeFilter.getValue(), -1.0);
    }

    private double getSmoothedLux() {
        return PlatformUtils.firstNonNull(luxFilter.getValue(), -1.0);
    }

    private double getZoom() {
        // A missing zoom from the settings source counts as 1.0.
        Double value = settingsSource.getZoom();

        if (value == null) {
            value = 1.0;
        }

        return value;
    }

    private double computeExposureValue() {
        // This is log2(fNumber² / exposureTime). For example, 1.8 and 0.01 give log2(324) ≈
        // 8.34. It is 0 when either input is not positive.
        return exposureTime > 0 && fNumber > 0
                ? Math.log((fNumber * fNumber) / exposureTime) / Math.log(2)
                : 0;
    }

    private double computeLightValue() {
        // log2 of the smoothed lux, so 1024 gives 10; -1 when no lux has been accepted yet.
        return luxFilter.getValue() == null ? -1 : Math.log(luxFilter.getValue()) / Math.log(2);
    }

    private double getLockedFaceSize() {
        // Locked size after reset; otherwise the current smoothed size, or -1.
        return PlatformUtils.firstNonNull(lockedFaceSize, getFaceSize());
    }

    private void updateLux() {
        // Runs after v and vo are set, so the lux expression sees this frame's scores.
        final double lux = evaluateExpression(luxEvaluator, sourceData.getLuxExpression());
        // Lux outside 0–100000, or exposureTime above 10, leaves the smoothed brightness
        // unchanged.
        if (lux < 0 || lux > 100000 || exposureTime > 10) {
            final String str = "C.Lux error: the value of %f is out of range!";
            String.format(str, lux);
        } else {
            luxFilter.update(lux);
        }
    }

    synchronized QualitySnapshot computeScores(boolean isCamera1) {
        exposureValue = computeExposureValue();
        // Because updateLux runs later, this light value comes from lux smoothed over earlier
        // frames.
        double lightValue = lastSize != 0 ? lastSize : computeLightValue();

        defaultScore = lightValue;
        // vo is reset to the light value each frame, so the value copied in reset lasts only until
        // the next computeScores.
        extendedScore = lightValue;

        if (isCamera1) {
            // The default-score expression sees v already bound to the light value.
            defaultScore = evaluateExpression(defaultScoreEvaluator, sourceData.getDefaultScoreExpression());
        }

        // Lux is updated before the flags so that c reflects this frame.
        updateLux();
        // A flag is true only when its expression yields exactly 1.0.
        tooClose = evaluateExpression(tooCloseEvaluator, sourceData.getTooCloseExpression()) == 1.0;
        tooFar = evaluateExpression(tooFarEvaluator, sourceData.getTooFarExpression()) == 1.0;
        tooBright = evaluateExpression(tooBrightEvaluator, sourceData.getTooBrightExpression()) == 1.0;
        qualityScore = evaluateExpression(scoreEvaluator, sourceData.getScoreExpression());

        // Stored so that getDebugInfo reports this frame.
        return lastSnapshot = snapshot();
    }

    synchronized double getScore() { return qualityScore; }
    synchronized boolean isTooBright() { return tooBright; }
    synchronized boolean isTooClose() { return tooClose; }
    synchronized boolean isTooFar() { return tooFar; }

    synchronized boolean updateFaceTimeout(long elapsedMillis) {
        // Milliseconds become seconds for p; 2500 gives 2.5. The result is kept for the snapshot.
        elapsedSeconds = elapsedMillis / 1000d;
        final double value = evaluateExpression(timeoutEvaluator.setVariable("p", elapsedSeconds), sourceData.getTimeoutExpression());
        return faceTimedOut = value == 1.0;
    }

    synchronized boolean updateFaceLost(long elapsedMillis) {
        // Same conversion as updateFaceTimeout, but evaluated with the face-lost expression.
        elapsedSeconds = elapsedMillis / 1000d;
        final double value = evaluateExpression(faceLostEvaluator.setVariable("p", elapsedSeconds), sourceData.getFaceLostExpression());
        return faceLost = value == 1.0;
    }

    synchronized void applySettings(com.jallelor.sdk.config.QualitySettings settings) {
        // Missing values fall back to focus 0, ISO 100, f-number 1.8, size 0 and exposure 0.01. A
        // missing face scale keeps the previous one.
        this.focusDistance = PlatformUtils.firstNonNull(settings.getFocusDistance(), 0.0);
        final Double iso = settings.getIso();
        this.hasIso = iso != null;
        this.iso = PlatformUtils.firstNonNull(iso, 100.0);
        final Double fNumber = settings.getFNumber();
        this.hasFNumber = fNumber != null;
        this.fNumber = PlatformUtils.firstNonNull(fNumber, 1.8);
        this.lastSize = PlatformUtils.firstNonNull(settings.getSize(), 0.0);
        final Double exposureTime = settings.getExposureTime();
        this.hasExposureTime = exposureTime != null;
        this.exposureTime = PlatformUtils.firstNonNull(exposureTime, 0.01);
        this.faceScale = PlatformUtils.firstNonNull(settings.getFaceScale(), this.faceScale);
        this.currentSettings = settings;
    }

    synchronized void setFaceSize(Double value) {
        // Null empties the filter, so s reads -1 and h returns -1 until a new size arrives.
        if (value != null) {
            sizeFilter.update(value);
        } else {
            sizeFilter.reset();
        }
    }

    synchronized void setFaceScale(Float value) {
        // Null is ignored and the previous scale stays.
        if (value != null) {
            faceScale = value;
        }
    }

    synchronized void reset() {
        // Freezes the current histogram, face size and default score as the ho, so and vo
        // references.
        lockedHistogram = histogram;
        lockedFaceSize = sizeFilter.getValue();
        extendedScore = defaultScore;
    }

    synchronized void setHistogram(Histogram source) {
        // Set on each frame by the processor; null on frames without a face.
        histogram = source;
    }
}

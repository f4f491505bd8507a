/*
 * Holds one frame's tracker readings and expression results as public final fields, filled by one
 * positional constructor and read directly; only usesCamera2 can change after construction.
 */
package com.jallelor.sdk.quality;

/**
 * The tracker's values and flags for one frame, as the expressions saw them.
 */
public class QualitySnapshot {
    public final double faceScale, frameValue, focusDistance, lux, exposureValue;
    public final double histogramMedian, lockedHistogramMedian, iso;
    /**
     * Each has flag travels next to its value; the class does not tie them together, so readers
     * must check the flag themselves.
     */
    public final boolean hasIso;
    public final double fNumber;
    public final boolean hasFNumber;
    public final double faceSize, lockedFaceSize, exposureTime;
    public final boolean hasExposureTime;
    public final double defaultScore, zoom, extendedScore;
    /**
     * tb, tc, tf, sd, sl and su share their names with the fields of QualityExpressions; sd is the
     * one numeric value among them.
     */
    public final boolean tb, tc, tf;
    public final double sd;
    public final boolean sl, su;
    public final double elapsedSeconds;
    /**
     * Boxed Doubles, so each may be null, and reading one into a double unboxes it and throws on
     * null.
     */
    public final Double alpha, beta, gamma, delta, epsilon, zeta, eta, theta, iota, kappa, lambda, mu, nu, xi;
    /**
     * Not final and not set by the constructor: it stays false unless a holder assigns it
     * afterwards.
     */
    public boolean usesCamera2 = false;

    /**
     * Thirty-nine positional parameters, many of the same type: arguments swapped between
     * neighbours compile silently, so keep call sites in this exact order.
     */
    public QualitySnapshot(double faceScale, double frameValue, double focusDistance, double lux, double exposureValue,
                           double histogramMedian, double lockedHistogramMedian, double iso, boolean hasIso,
                           double fNumber, boolean hasFNumber, double faceSize, double lockedFaceSize, double exposureTime,
                           boolean hasExposureTime, double defaultScore, double zoom, double extendedScore,
                           boolean tb, boolean tc, boolean tf, double sd, boolean sl, boolean su, double elapsedSeconds,
                           Double alpha, Double beta, Double gamma, Double delta, Double epsilon, Double zeta, Double eta,
                           Double theta, Double iota, Double kappa, Double lambda, Double mu, Double nu, Double xi) {
        this.faceScale = faceScale;
        this.frameValue = frameValue;
        this.focusDistance = focusDistance;
        this.lux = lux;
        this.exposureValue = exposureValue;
        this.histogramMedian = histogramMedian;
        this.lockedHistogramMedian = lockedHistogramMedian;
        this.iso = iso;
        this.hasIso = hasIso;
        this.fNumber = fNumber;
        this.hasFNumber = hasFNumber;
        this.faceSize = faceSize;
        this.lockedFaceSize = lockedFaceSize;
        this.exposureTime = exposureTime;
        this.hasExposureTime = hasExposureTime;
        this.defaultScore = defaultScore;
        this.zoom = zoom;
        this.extendedScore = extendedScore;
        this.tb = tb;
        this.tc = tc;
        this.tf = tf;
        this.sd = sd;
        this.sl = sl;
        this.su = su;
        this.elapsedSeconds = elapsedSeconds;
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        this.delta = delta;
        this.epsilon = epsilon;
        this.zeta = zeta;
        this.eta = eta;
        this.theta = theta;
        this.iota = iota;
        this.kappa = kappa;
        this.lambda = lambda;
        this.mu = mu;
        this.nu = nu;
        this.xi = xi;
    }
}

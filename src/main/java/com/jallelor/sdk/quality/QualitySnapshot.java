package com.jallelor.sdk.quality;

/**
 * The tracker's values and flags for one frame, as the expressions saw them.
 */
public class QualitySnapshot {
    public final double baseValue, frameValue, faceDistance, brightness, rawScore;
    public final double histogramMedian, lockedHistogramMedian, scoreValue;
    public final boolean hasSettings;
    public final double targetSize;
    public final boolean hasTarget;
    public final double size, targetRatio, minBrightness;
    public final boolean hasFloor;
    public final double defaultScore, zoom, extendedScore;
    public final boolean tb, tc, tf;
    public final double sd;
    public final boolean sl, su;
    public final double elapsedSeconds;
    public final Double alpha, beta, gamma, delta, epsilon, zeta, eta, theta, iota, kappa, lambda, mu, nu, xi;
    public boolean usesCamera2 = false;

    public QualitySnapshot(double baseValue, double frameValue, double faceDistance, double brightness, double rawScore,
                           double histogramMedian, double lockedHistogramMedian, double scoreValue, boolean hasSettings,
                           double targetSize, boolean hasTarget, double size, double targetRatio, double minBrightness,
                           boolean hasFloor, double defaultScore, double zoom, double extendedScore,
                           boolean tb, boolean tc, boolean tf, double sd, boolean sl, boolean su, double elapsedSeconds,
                           Double alpha, Double beta, Double gamma, Double delta, Double epsilon, Double zeta, Double eta,
                           Double theta, Double iota, Double kappa, Double lambda, Double mu, Double nu, Double xi) {
        this.baseValue = baseValue;
        this.frameValue = frameValue;
        this.faceDistance = faceDistance;
        this.brightness = brightness;
        this.rawScore = rawScore;
        this.histogramMedian = histogramMedian;
        this.lockedHistogramMedian = lockedHistogramMedian;
        this.scoreValue = scoreValue;
        this.hasSettings = hasSettings;
        this.targetSize = targetSize;
        this.hasTarget = hasTarget;
        this.size = size;
        this.targetRatio = targetRatio;
        this.minBrightness = minBrightness;
        this.hasFloor = hasFloor;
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

/*
 * Immutable holder of one set of camera exposure values: compensation, focus distance, an
 * auto-mode flag, exposure time and ISO. The constructor sets every field once without checks, so
 * any range rules are left to the code that builds or reads it.
 */
package app.model;

public final class ExposureSettings {
    private final double exposureCompensation;
    private final double focusDistance;
    private final boolean autoMode;
    private final long exposureTimeNanos;
    private final int iso;

    public ExposureSettings(
            double exposureCompensation,
            double focusDistance,
            boolean autoMode,
            long exposureTimeNanos,
            int iso) {
        this.exposureCompensation = exposureCompensation;
        this.focusDistance = focusDistance;
        this.autoMode = autoMode;
        this.exposureTimeNanos = exposureTimeNanos;
        this.iso = iso;
    }

    public final boolean isAutoMode() {
        return this.autoMode;
    }

    public final double getFocusDistance() {
        return this.focusDistance;
    }

    public final long getExposureTimeNanos() {
        return this.exposureTimeNanos;
    }

    public final int getIso() {
        return this.iso;
    }


    public final double getExposureCompensation() {
        return this.exposureCompensation;
    }
}

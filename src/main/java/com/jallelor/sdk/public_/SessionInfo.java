package com.jallelor.sdk.public_;

import com.jallelor.sdk.cameray.CameraConfig;
import com.jallelor.sdk.cameray.CameraOptions;
import com.jallelor.sdk.encoding.ExtraOptions;

/**
 * Contains information about a session: the session id, client id and a user-displayable label,
 * together with camera options and optional camera configuration, score and extra options.
 * Instances are created through {@link Builder}.
 */
public class SessionInfo {

    private final        CameraOptions  cameraOptions;
    private final        CameraConfig   cameraConfig;
    private final        ExtraOptions   extraOptions;
    private final        Double         score;
    private final        String         label;
    private final        String         clientId;
    private final        String         sessionId;

    /**
     * Package-private with no null checks, so any field may be null; callers outside the package
     * go through Builder.
     */
    SessionInfo(String sessionId, String clientId, String label, CameraOptions cameraOptions,
                CameraConfig cameraConfig, Double score, ExtraOptions extraOptions) {
        this.sessionId    = sessionId;
        this.clientId     = clientId;
        this.label        = label;
        this.cameraOptions = cameraOptions;
        this.cameraConfig  = cameraConfig;
        this.score         = score;
        this.extraOptions  = extraOptions;
    }

    /**
     * @return session id.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return a camera options object.
     */
    public CameraOptions getCameraOptions() {
        return cameraOptions;
    }

    /**
     * @return client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return optional score.
     */
    public Double getScore() {
        return score;
    }

    /**
     * @return true if a camera config is present, false otherwise.
     */
    public boolean hasCameraConfig() {
        // getCameraConfig returns null exactly when this is false.
        return cameraConfig != null;
    }

    /**
     * @return optional {@link com.jallelor.sdk.cameray.CameraConfig}.
     */
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    /**
     * @return optional {@link com.jallelor.sdk.encoding.ExtraOptions}
     */
    public ExtraOptions getExtraOptions() {
        return extraOptions;
    }

    /**
     * This merges the session id, client id and label into a single string.
     *
     * @return session id + client id + label.
     */
    @Override
    public String toString() {
        // Null fields appear as the text "null".
        return sessionId + " | " + clientId + " | " + label;
    }

    /**
     * @return user-displayable label.
     */
    public String getLabel() {
        return label;
    }

    @SuppressWarnings("unused")
    public static class Builder {

        private          CameraOptions  cameraOptions;
        private          CameraConfig   cameraConfig;
        private          ExtraOptions   extraOptions;
        private          Double         score;
        private          String         label;
        private          String         clientId;
        private          String         sessionId;

        /**
         * Only the three identifying fields are required here; everything else starts null.
         */
        public Builder(String sessionId, String clientId, String label) {
            this.sessionId = sessionId;
            this.clientId = clientId;
            this.label = label;
        }

        /**
         * Setters are package-private and return this for chaining; a repeated call overwrites the
         * earlier value.
         */
        Builder setCameraOptions(CameraOptions cameraOptions) {
            this.cameraOptions = cameraOptions;
            return this;
        }

        Builder setCameraConfig(CameraConfig cameraConfig) {
            this.cameraConfig = cameraConfig;
            return this;
        }

        Builder setExtraOptions(ExtraOptions extraOptions) {
            this.extraOptions = extraOptions;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so setter calls made afterwards
         * don't change instances already built.
         */
        public SessionInfo build() {
            return new SessionInfo(sessionId, clientId, label, cameraOptions, cameraConfig, score, extraOptions);
        }
    }
}

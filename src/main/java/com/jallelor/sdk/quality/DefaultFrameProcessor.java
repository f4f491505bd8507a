/*
 * Turns each camera frame and its detected face into a quality result. It crops an inset of the
 * face box, builds a histogram from the crop, feeds the size and histogram into a
 * SignalQualityTracker, then maps the tracker's flags to a FaceCondition. With the CAMERA1
 * configuration, frames are analysed only while setRunning(true) is in effect. The time since the
 * last setRunning call drives the tracker's face-lost and timeout expressions, which decide when
 * the Listener gets onFaceValid(false) or onReset. Other configurations analyse every frame and
 * ignore setRunning.
 */
package com.jallelor.sdk.quality;

import android.content.Context;
import android.graphics.Bitmap;

import com.jallelor.sdk.cameray.CameraConfig;
import com.jallelor.sdk.face.model.FaceFeature;


public class DefaultFrameProcessor implements FrameProcessor {
    /**
     * Only changed for CAMERA1; decides whether processRunning analyses a frame or waits for a
     * reset.
     */
    private boolean running = false;
    /**
     * Set when the face-lost expression holds during a run, so that the next idle frame fires
     * onReset even with no face present.
     */
    private boolean faceLost = false;
    /**
     * Time of the last setRunning call; faceTime in processRunning counts from here.
     */
    private long startTime = 0;
    private final SignalQualityTracker qualityTracker;
    private final CameraConfig cameraType;
    private final Listener listener;
    /**
     * Inset crop from the latest analysed frame, or null after a frame without a face.
     */
    private Bitmap faceCrop;

    public DefaultFrameProcessor(final Context context, final CameraConfig cameraType, final QualityExpressions sourceData,
                                 final Listener listener, final com.jallelor.sdk.config.SettingsSource settingsSource) {
        qualityTracker = new SignalQualityTracker(context, sourceData, settingsSource);
        this.cameraType = cameraType;
        this.listener = listener;
    }

    @Override
    public Bitmap getFaceCrop() {
        return faceCrop;
    }

    @Override
    public void setSettings(final com.jallelor.sdk.config.QualitySettings settings) {
        qualityTracker.applySettings(settings);
    }

    @Override
    public void setFaceScale(final float faceScale) {
        qualityTracker.setFaceScale(faceScale);
    }

    @Override
    public com.jallelor.sdk.state.QualityResult processFrame(final Bitmap bitmap, final FaceFeature face) {
        if (isCamera1()) {
            return processRunning(bitmap, face);
        } else {
            return analyzeFrame(bitmap, face);
        }
    }

    // Camera1 only analyses frames while running; otherwise it waits for a face, a face loss or a timeout to reset.
    private com.jallelor.sdk.state.QualityResult processRunning(final Bitmap bitmap, final FaceFeature face) {
        final long now = System.currentTimeMillis();
        // Milliseconds since the last setRunning call, passed to the tracker's expressions as p in
        // seconds.
        final long faceTime = now - startTime;

        if (running) {
            final com.jallelor.sdk.state.QualityResult result = analyzeFrame(bitmap, face);
            // A missing face reports invalid at once, without asking the tracker.
            if (face == null) {
                listener.onFaceValid(false);
            } else if (isFaceLostTooLong(faceTime)) {
                faceLost = true;

                listener.onFaceValid(false);
            }
            return result;
        } else {
            // While idle, onReset fires on every frame that has a face, once after a face loss, or
            // whenever the timeout expression holds. Clearing faceLost means one loss causes only
            // one reset.
            if (face != null || faceLost || hasTimedOut(faceTime)) {
                faceLost = false;
                listener.onReset();
            }
            return null;
        }
    }

    private boolean isFaceLostTooLong(final long faceTime) {
        return qualityTracker.updateFaceLost(faceTime);
    }

    private boolean hasTimedOut(final long faceTime) {
        return qualityTracker.updateFaceTimeout(faceTime);
    }

    private void resetTracking() {
        qualityTracker.reset();
    }

    private boolean isCamera1() {
        return cameraType == CameraConfig.CAMERA1;
    }

    @Override
    public void setRunning(final boolean running) {
        // startTime is reset on both start and stop, so the elapsed time always counts from the
        // latest change.
        if (isCamera1()) {
            this.running = running;
            startTime = System.currentTimeMillis();
            if (running) {
                // Starting a run locks the tracker's current histogram, face size and score as the
                // reference values.
                resetTracking();
            }
        }
    }

    private com.jallelor.sdk.state.QualityResult analyzeFrame(final Bitmap bitmap, final FaceFeature face) {

        if (face == null) {
            // Clearing the size filter and histogram makes the tracker's s and h read -1 for this
            // frame.
            qualityTracker.setFaceSize(null);
            qualityTracker.setHistogram(null);
            faceCrop = null;
        } else {
            final float w = face.getFaceBounds().right - face.getFaceBounds().left;
            final float h = face.getFaceBounds().bottom - face.getFaceBounds().top;
            // The crop keeps the middle 40% of the width and 60% of the height. For example, w=200
            // and h=300 give marginx=60 and marginy=60, so the crop is 80×180 at (left+60,
            // top+60).
            final int marginx = (int)(w * 0.6 / 2);
            final int marginy = (int)(h * 0.4 / 2);

            // Crop an inset region of the face bounds
            faceCrop = FrameUtils.crop(
                    bitmap,
                    (int)face.getFaceBounds().left + marginx,
                    (int)face.getFaceBounds().top + marginy,
                    (int)w - marginx * 2,
                    (int)h - marginy * 2
            );
            final Histogram histogram = new Histogram(faceCrop);

            qualityTracker.setFaceSize(face.getNormalizedSize());
            qualityTracker.setHistogram(histogram);
        }


        // Inputs must be set before this call, because computeScores evaluates its expressions
        // against them.
        final QualitySnapshot settings = qualityTracker.computeScores(isCamera1());
        applyCameraFlag(settings);

        // The first matching check wins, in this order: no face, too bright, too far, too close.
        // READY remains only when none match.
        com.jallelor.sdk.state.FaceCondition condition = com.jallelor.sdk.state.FaceCondition.READY;

        if (face == null) {
            condition = com.jallelor.sdk.state.FaceCondition.NO_FACE;
        } else if (qualityTracker.isTooBright()) {
            condition = com.jallelor.sdk.state.FaceCondition.TOO_BRIGHT;
        } else if (qualityTracker.isTooFar()) {
            condition = com.jallelor.sdk.state.FaceCondition.TOO_FAR;
        } else if (qualityTracker.isTooClose()) {
            condition = com.jallelor.sdk.state.FaceCondition.TOO_CLOSE;
        }

        return new com.jallelor.sdk.state.QualityResult(condition, settings);
    }

    @Override
    public String getDebugInfo() {
        return qualityTracker.getDebugInfo();
    }

    @Override
    public final double getQuality() {
        return qualityTracker.getScore();
    }

    public synchronized void applyCameraFlag(final QualitySnapshot settings) {
        // True for every configuration except CAMERA1; shown as ld in the debug text.
        settings.usesCamera2 = this.cameraType != CameraConfig.CAMERA1;
    }
}

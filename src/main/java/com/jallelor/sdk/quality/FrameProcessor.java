/*
 * Contract for scoring a frame and its detected face into a QualityResult, with tuning setters, a
 * run switch, accessors for crop, score and debug text, and Listener callbacks.
 */
package com.jallelor.sdk.quality;

import android.graphics.Bitmap;

import com.jallelor.sdk.face.model.FaceFeature;

public interface FrameProcessor {
    interface Listener {
        void onFaceValid(boolean valid);
        void onReset();
    }

    com.jallelor.sdk.state.QualityResult processFrame(Bitmap frame, FaceFeature face);

    void setSettings(com.jallelor.sdk.config.QualitySettings settings);
    void setFaceScale(float faceScale);
    void setRunning(boolean running);

    String getDebugInfo();
    Bitmap getFaceCrop();
    double getQuality();
}

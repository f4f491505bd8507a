// Stand-in for the camera_android plugin's CameraFeature (io.flutter.plugins.camera.features): a
// camera setting that writes itself into capture requests.
package io.flutter.plugins.camera.features;

import android.hardware.camera2.CaptureRequest;
import io.flutter.plugins.camera.CameraProperties;

public abstract class CameraFeature {
    protected final CameraProperties cameraProperties;

    protected CameraFeature(CameraProperties cameraProperties) {
        this.cameraProperties = cameraProperties;
    }

    public abstract void updateBuilder(CaptureRequest.Builder requestBuilder);
}

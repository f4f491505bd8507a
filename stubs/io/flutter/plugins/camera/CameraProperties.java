// Stand-in for the camera_android plugin's CameraProperties (io.flutter.plugins.camera): the camera
// characteristics the app's camera features read.
package io.flutter.plugins.camera;

import android.graphics.Rect;

public interface CameraProperties {
    int getLensFacing();

    Integer getSensorOrientation();

    Rect getSensorInfoActiveArraySize();

    Float getScalerMinZoomRatio();

    Float getScalerMaxZoomRatio();

    Float getScalerAvailableMaxDigitalZoom();
}

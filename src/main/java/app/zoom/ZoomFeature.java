/*
 * Reads the camera's active sensor area and zoom limits once, at construction, then writes the
 * stored zoom ratio into each capture request. Where zoom-ratio control is supported, the ratio is
 * set directly after being clamped to the reported range; otherwise it becomes a crop of the
 * sensor area centred on its middle. A new ratio passed to setZoomRatio only takes effect on the
 * next updateBuilder call.
 */
package app.zoom;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.SdkCapabilityChecker;
import io.flutter.plugins.camera.features.CameraFeature;

public class ZoomFeature extends CameraFeature {
  private Float zoomRatio = DEFAULT_ZOOM_RATIO;
  private Float minZoomRatio = DEFAULT_ZOOM_RATIO;
  private final Float maxZoomRatio;
  private final Rect sensorRect;
  private final boolean zoomSupported;
  private static final Float DEFAULT_ZOOM_RATIO = 1.0f;

  public ZoomFeature(CameraProperties cameraProperties) {
    super(cameraProperties);
    sensorRect = cameraProperties.getSensorInfoActiveArraySize();
    // With no sensor area, both minimum and maximum stay at 1.0, so zoom is reported as
    // unsupported.
    if (sensorRect == null) {
      maxZoomRatio = minZoomRatio;
      zoomSupported = false;
      return;
    } else {
      if (SdkCapabilityChecker.supportsZoomRatio()) {
        minZoomRatio = cameraProperties.getScalerMinZoomRatio();
        maxZoomRatio = cameraProperties.getScalerMaxZoomRatio();
      } else {
        minZoomRatio = DEFAULT_ZOOM_RATIO;
        Float maxZoom = cameraProperties.getScalerAvailableMaxDigitalZoom();
        // A missing maximum, or one below 1.0, falls back to 1.0, which leaves an empty range.
        maxZoomRatio = maxZoom == null || maxZoom < minZoomRatio ? minZoomRatio : maxZoom;
      }
      // Zoom counts as supported only when the range is non-empty; for example, a minimum of 1.0
      // and a maximum of 4.0 gives true.
      zoomSupported = Float.compare(maxZoomRatio, minZoomRatio) > 0;
    }
  }

  /**
   * Applies the zoom level, either as a zoom ratio or as a crop region.
   * @param requestBuilder to apply configuration to.
   */
  @Override
  public void updateBuilder(CaptureRequest.Builder requestBuilder) {
    if (!isZoomSupported()) {
      return;
    }
    if (SdkCapabilityChecker.supportsZoomRatio()) {
      requestBuilder.set(
              CaptureRequest.CONTROL_ZOOM_RATIO,
              ZoomUtils.clampZoomRatio(zoomRatio, minZoomRatio, maxZoomRatio));
    } else {
      // For example, a 4000x3000 sensor at ratio 2.0 crops to the rectangle from (1000,750) to
      // (3000,2250).
      final Rect computedZoom =
              ZoomUtils.computeCropRegion(zoomRatio, sensorRect, minZoomRatio, maxZoomRatio);
      requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computedZoom);
    }
  }

  public boolean isZoomSupported() {
    return zoomSupported;
  }

  public float getMaxZoomRatio() {
    return maxZoomRatio;
  }

  public float getMinZoomRatio() {
    return minZoomRatio;
  }

  public void setZoomRatio(Float value) {
    zoomRatio = value;
  }
}

package app.zoom;

import android.graphics.Rect;

import androidx.core.math.MathUtils;

abstract class ZoomUtils {
  /**
   * Return the value clamped between the range defined by minZoomRatio and maxZoomRatio.
   */
  static Float clampZoomRatio(final float zoomRatio, final float minZoomRatio, final float maxZoomRatio) {
    return MathUtils.clamp(zoomRatio, minZoomRatio, maxZoomRatio);
  }

  /**
   * Helper to compute the zoom rectangle.
   */
  static Rect computeCropRegion(final float zoomRatio, final Rect sensorRect, final float minZoomRatio, final float maxZoomRatio) {
    // Clamping first bounds the divisor; with minZoomRatio 1.0 the crop never exceeds the sensor.
    final float newZoom = clampZoomRatio(zoomRatio, minZoomRatio, maxZoomRatio);

    int centerX = sensorRect.width() / 2;
    int centerY = sensorRect.height() / 2;
    // Width 4000 at zoom 2.0 gives centerX 2000 and deltaX 1000, so left 1000, right 3000.
    int deltaX = (int) (0.5f * sensorRect.width() / newZoom);
    int deltaY = (int) (0.5f * sensorRect.height() / newZoom);
    return new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
  }
}

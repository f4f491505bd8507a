// Stand-in for the camera_android plugin's CameraPropertiesImpl (io.flutter.plugins.camera): reads the
// properties from the CameraCharacteristics that CameraManager gives for a camera id.
package io.flutter.plugins.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

public class CameraPropertiesImpl implements CameraProperties {
    private final CameraCharacteristics characteristics;

    public CameraPropertiesImpl(String cameraName, CameraManager cameraManager) throws CameraAccessException {
        characteristics = cameraManager.getCameraCharacteristics(cameraName);
    }

    @Override
    public int getLensFacing() {
        return characteristics.get(CameraCharacteristics.LENS_FACING);
    }

    @Override
    public Integer getSensorOrientation() {
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @Override
    public Rect getSensorInfoActiveArraySize() {
        return characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    @Override
    public Float getScalerMinZoomRatio() {
        // A camera without CONTROL_ZOOM_RATIO_RANGE gives null here and in getScalerMaxZoomRatio,
        // where the plugin's class reads the bound directly and throws.
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        return range == null ? null : range.getLower();
    }

    @Override
    public Float getScalerMaxZoomRatio() {
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        return range == null ? null : range.getUpper();
    }

    @Override
    public Float getScalerAvailableMaxDigitalZoom() {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }
}

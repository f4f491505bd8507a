/*
 * Checks camera zoom in the camera plugin in three places: through its channel for a camera
 * registered with DartSide, in ZoomUtils' crop computation, and in ZoomFeature built over
 * hand-made CameraProperties. Requested levels are clamped to the camera's [min, max] ratio. The
 * crop is the sensor's active area shrunk by the zoom around its centre.
 */
package app.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import app.DartSide;
import io.flutter.plugins.camera.CameraProperties;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomFeatureTest {
    /**
     * Channel name the camera plugin's methods are called on.
     */
    private static final String CAMERA = "plugins.flutter.io/camera_android";

    @Test
    public void zoomLevelIsSetOnTheRequestWithinTheCameraBounds() {
        // Camera 1 has a front lens, sensor orientation 270, a 4000 x 3000 active area and zoom
        // ratios from 1 to 8.
        DartSide.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Rect(0, 0, 4000, 3000), 1f, 8f);
        DartSide side = new DartSide();
        side.call(CAMERA, "create", Map.of("cameraName", "1"));
        assertEquals(List.of(1.0, 8.0), List.of(side.call(CAMERA, "getMinZoomLevel", null), side.call(CAMERA, "getMaxZoomLevel", null)));
        assertEquals(2.5, side.call(CAMERA, "setZoomLevel", Map.of("zoom", 2.5)));
        // 20 is above the maximum, so 8 is set; 0.2 is below the minimum, so 1 is set.
        assertEquals(8.0, side.call(CAMERA, "setZoomLevel", Map.of("zoom", 20.0)));
        assertEquals(1.0, side.call(CAMERA, "setZoomLevel", Map.of("zoom", 0.2)));
    }

    @Test
    public void cropRegionIsCentredAndClamped() {
        Rect sensor = new Rect(0, 0, 4000, 3000);
        // Zoom 2 halves both sides: a 2000 x 1500 region around the centre (2000, 1500), so x
        // 1000..3000 and y 750..2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), ZoomUtils.computeCropRegion(2f, sensor, 1f, 4f));
        // 10 is clamped to the maximum of 4, giving 1000 x 750 around the same centre.
        assertEquals(new Rect(1500, 1125, 2500, 1875), ZoomUtils.computeCropRegion(10f, sensor, 1f, 4f));
        // 0.5 is clamped to the minimum of 1, leaving the whole sensor.
        assertEquals(new Rect(0, 0, 4000, 3000), ZoomUtils.computeCropRegion(0.5f, sensor, 1f, 4f));
    }

    @Test
    public void zoomIsUnsupportedWithoutSensorAreaOrRange() {
        // With no active area zoom is unsupported, even with a range.
        assertFalse(new ZoomFeature(properties(null, 1f, 8f)).isZoomSupported());
        // A range of 1 to 1 also makes zoom unsupported, and the maximum reported is that 1.
        ZoomFeature flat = new ZoomFeature(properties(new Rect(0, 0, 40, 30), 1f, 1f));
        assertFalse(flat.isZoomSupported());
        assertEquals(1f, flat.getMaxZoomRatio(), 0f);
    }

    /**
     * Returns the given sensor area and ratios; the maximum digital zoom returns max too, while
     * facing and orientation are fixed.
     */
    private static CameraProperties properties(Rect sensor, Float min, Float max) {
        return new CameraProperties() {
            @Override
            public int getLensFacing() {
                return CameraCharacteristics.LENS_FACING_BACK;
            }

            @Override
            public Integer getSensorOrientation() {
                return 90;
            }

            @Override
            public Rect getSensorInfoActiveArraySize() {
                return sensor;
            }

            @Override
            public Float getScalerMinZoomRatio() {
                return min;
            }

            @Override
            public Float getScalerMaxZoomRatio() {
                return max;
            }

            @Override
            public Float getScalerAvailableMaxDigitalZoom() {
                return max;
            }
        };
    }
}

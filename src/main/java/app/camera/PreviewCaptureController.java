/*
 * Camera feature that owns an OrientationTracker built from the camera's sensor angle and lens
 * side; the tracker starts listening as soon as the feature is constructed. It adds nothing to
 * capture requests. Besides exposing the tracker, it keeps a separate orientation value that
 * callers set and clear themselves, independent of what the tracker detects.
 */
package app.camera;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.DartMessenger;
import io.flutter.plugins.camera.features.CameraFeature;

public class PreviewCaptureController extends CameraFeature {
    private final OrientationTracker orientationTracker;
    private Integer sensorOrientation = 0;
    private PlatformChannel.DeviceOrientation orientation;

    public PreviewCaptureController(
            final CameraProperties camera,
            Activity activity,
            DartMessenger dartMessenger) {
        super(camera);
        // Must run before the tracker is created, because the tracker copies the sensor angle at
        // that point; later setSensorOrientation calls do not reach it.
        this.setSensorOrientation(camera.getSensorOrientation());
        this.orientationTracker = OrientationTracker.create(
                activity,
                dartMessenger,
                camera.getLensFacing() == CameraCharacteristics.LENS_FACING_FRONT,
                this.sensorOrientation);
        // The receiver stays registered until stopListening is called through
        // getOrientationTracker.
        this.orientationTracker.startListening();
    }

    @Override
    public void updateBuilder(CaptureRequest.Builder captureRequestBuilder) {
        //NOP
    }

    public OrientationTracker getOrientationTracker() {
        return this.orientationTracker;
    }

    public PlatformChannel.DeviceOrientation getOrientation() {
        return this.orientation;
    }

    public void setOrientation(PlatformChannel.DeviceOrientation orientation) {
        this.orientation = orientation;
    }

    public void setSensorOrientation(Integer sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void clearOrientation() {
        this.orientation = null;
    }
}

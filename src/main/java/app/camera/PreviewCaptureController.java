package app.camera;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;

import feature.CaptureFeature;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.h0_2;
import io.flutter.plugins.camera.y_2;

public class PreviewCaptureController extends CaptureFeature {
    private final OrientationTracker orientationTracker;
    private Integer sensorOrientation = 0;
    private PlatformChannel.DeviceOrientation orientation;

    public PreviewCaptureController(
            final y_2 camera,
            Activity activity,
            h0_2 cameraController) {
        super(camera);
        // Must run before the tracker is created. The tracker gets this value unboxed to an int,
        // so later setSensorOrientation calls never reach it, and null would throw
        // NullPointerException.
        this.setSensorOrientation(camera.m());
        this.orientationTracker = OrientationTracker.create(
                activity,
                cameraController,
                camera.a() == 0,
                this.sensorOrientation);
        // Registers a receiver on the activity. The tracker's stopListening must be called to
        // unregister it.
        this.orientationTracker.startListening();
    }

    /**
     * This feature adds nothing to capture requests.
     */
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

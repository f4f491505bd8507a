// Stand-in for the camera_android Flutter plugin (io.flutter.plugins.camera.CameraPlugin): no preview,
// frames or capture session. It opens the camera through CameraManager, runs the app's orientation and
// zoom features on it, and answers on "plugins.flutter.io/camera_android" with what its capture requests
// hold (zoom for "setZoomLevel", JPEG and preview rotation for "takePicture").
package io.flutter.plugins.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import app.camera.OrientationTracker;
import app.camera.PreviewCaptureController;
import app.zoom.ZoomFeature;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CameraPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private BinaryMessenger messenger;
    private Activity activity;
    private CameraDevice camera;
    private PreviewCaptureController orientationFeature;
    private ZoomFeature zoomFeature;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        messenger = binding.getBinaryMessenger();
        channel = new MethodChannel(messenger, "plugins.flutter.io/camera_android");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        dispose();
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "create":
                    create(call.argument("cameraName"), result);
                    break;
                case "getMinZoomLevel":
                    result.success((double) zoomFeature.getMinZoomRatio());
                    break;
                case "getMaxZoomLevel":
                    result.success((double) zoomFeature.getMaxZoomRatio());
                    break;
                // The camera_android plugin answers setZoomLevel with null.
                case "setZoomLevel":
                    zoomFeature.setZoomRatio(((Number) call.argument("zoom")).floatValue());
                    CaptureRequest.Builder preview = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    zoomFeature.updateBuilder(preview);
                    Rect crop = preview.get(CaptureRequest.SCALER_CROP_REGION);
                    Float ratio = preview.get(CaptureRequest.CONTROL_ZOOM_RATIO);
                    result.success(crop != null ? Arrays.asList(crop.left, crop.top, crop.right, crop.bottom)
                            : ratio == null ? null : ratio.doubleValue());
                    break;
                case "lockCaptureOrientation":
                    orientationFeature.setOrientation(
                            PlatformChannel.DeviceOrientation.fromValue(call.argument("orientation")));
                    result.success(null);
                    break;
                case "unlockCaptureOrientation":
                    orientationFeature.clearOrientation();
                    result.success(null);
                    break;
                case "takePicture":
                    result.success(takePicture());
                    break;
                case "dispose":
                    dispose();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (CameraAccessException | RuntimeException e) {
            result.error("CameraAccess", String.valueOf(e.getMessage()), null);
        }
    }

    /**
     * Unlike the camera_android plugin, create opens the camera at once without asking for
     * permissions, and its reply's cameraId is the camera name rather than a texture id.
     */
    private void create(String cameraName, MethodChannel.Result result) throws CameraAccessException {
        dispose();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraProperties properties = new CameraPropertiesImpl(cameraName, cameraManager);
        orientationFeature = new PreviewCaptureController(properties, activity, new DartMessenger(messenger));
        zoomFeature = new ZoomFeature(properties);
        cameraManager.openCamera(cameraName, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                camera = device;
                Map<String, Object> reply = new HashMap<>();
                reply.put("cameraId", cameraName);
                reply.put("zoomSupported", zoomFeature.isZoomSupported());
                result.success(reply);
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                device.close();
            }

            @Override
            public void onError(CameraDevice device, int error) {
                device.close();
                result.error("CameraAccess", "Camera error " + error, null);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** The still request's JPEG rotation, and the preview rotation, for the locked or current orientation. */
    private Map<String, Object> takePicture() throws CameraAccessException {
        // The camera_android plugin answers takePicture with the saved file's path.
        CaptureRequest.Builder still = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        zoomFeature.updateBuilder(still);
        OrientationTracker tracker = orientationFeature.getOrientationTracker();
        PlatformChannel.DeviceOrientation locked = orientationFeature.getOrientation();
        still.set(CaptureRequest.JPEG_ORIENTATION,
                locked == null ? tracker.getSensorRotation() : tracker.computeSensorRotation(locked));
        Map<String, Object> reply = new HashMap<>();
        reply.put("jpegOrientation", still.get(CaptureRequest.JPEG_ORIENTATION));
        reply.put("previewRotation",
                locked == null ? tracker.getPreviewRotation() : tracker.computePreviewRotation(locked));
        return reply;
    }

    private void dispose() {
        if (orientationFeature != null) {
            orientationFeature.getOrientationTracker().stopListening();
            orientationFeature = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }
}

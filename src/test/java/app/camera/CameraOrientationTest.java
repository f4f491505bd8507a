/*
 * Checks how the camera plugin reports device orientation to Dart and rotates captures. The first
 * test runs the app through DartSide with one back camera whose sensor sits at 90 degrees. It
 * listens on the plugin's fromPlatform channel, rotates the display, and then reads the capture
 * rotations. The second test builds OrientationTracker directly and tabulates preview and sensor
 * rotations for all four orientations, for a back lens and for a front lens.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.view.Surface;
import android.view.WindowManager;
import app.DartSide;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.camera.DartMessenger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraOrientationTest {
    private static final String CAMERA = "plugins.flutter.io/camera_android";

    @Test
    public void cameraReportsOrientationNowAndOnEachChangeAndRotatesCaptures() {
        // Registered before DartSide starts the activity, ahead of any camera lookup by the app.
        DartSide.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, new Rect(0, 0, 4000, 3000), 1f, 8f);
        DartSide side = new DartSide();
        // The listener is installed before create, so the portraitUp report sent at creation is
        // captured as the first event.
        List<MethodCall> events = side.received(CAMERA + "/fromPlatform");
        side.call(CAMERA, "create", Map.of("cameraName", "0"));

        Activity activity = side.controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Display rotation 270 together with a landscape configuration is expected to be read as
        // landscapeRight.
        shadowOf(activity.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        side.controller.configurationChange(landscape);
        // Sending the broadcast twice with no further change checks that a repeated orientation is
        // not reported again; the expected list holds landscapeRight once.
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Idling delivers the broadcasts and any posted channel messages before the recorded
        // events are read.
        shadowOf(activity.getMainLooper()).idle();

        List<Object> orientations = new ArrayList<>();
        for (MethodCall event : events) {
            assertEquals("orientation_changed", event.method);
            orientations.add(event.argument("orientation"));
        }
        assertEquals(List.of("DeviceOrientation.portraitUp", "DeviceOrientation.landscapeRight"), orientations);
        // In landscapeRight the back lens gives 180 for both the JPEG and the preview, the
        // landscapeRight entry of the table in the second test.
        assertEquals(Map.of("jpegOrientation", 180, "previewRotation", 180), side.call(CAMERA, "takePicture", null));
        // The lock makes captures use portraitUp while the device stays landscape, giving 90, the
        // portraitUp entry.
        side.call(CAMERA, "lockCaptureOrientation", Map.of("orientation", "DeviceOrientation.portraitUp"));
        assertEquals(Map.of("jpegOrientation", 90, "previewRotation", 90), side.call(CAMERA, "takePicture", null));
    }

    @Test
    public void rotationsFollowLensAndSensor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceOrientation[] order = {DeviceOrientation.PORTRAIT_UP, DeviceOrientation.PORTRAIT_DOWN,
                DeviceOrientation.LANDSCAPE_LEFT, DeviceOrientation.LANDSCAPE_RIGHT};
        // Only the compute methods are called, so the messenger never sends anything.
        OrientationTracker back = OrientationTracker.create(activity, new DartMessenger(null), false, 90);
        OrientationTracker front = OrientationTracker.create(activity, new DartMessenger(null), true, 90);
        int[][] got = new int[4][4];
        for (int i = 0; i < 4; i++) {
            got[0][i] = back.computePreviewRotation(order[i]);
            got[1][i] = back.computeSensorRotation(order[i]);
            got[2][i] = front.computePreviewRotation(order[i]);
            got[3][i] = front.computeSensorRotation(order[i]);
        }
        // Back lens: 90 minus the orientation's angle, modulo 360. portraitUp at 0 gives 90,
        // landscapeLeft at 90 gives 0, portraitDown at 180 gives 270, and landscapeRight at 270
        // gives 180.
        assertArrayEquals(new int[] {90, 270, 0, 180}, got[0]);
        assertArrayEquals(new int[] {90, 270, 0, 180}, got[1]);
        // Front lens turns the other way: 90 plus the angle, so landscapeLeft gives 180 and
        // landscapeRight gives 360, which wraps to 0.
        assertArrayEquals(new int[] {90, 270, 180, 0}, got[2]);
        assertArrayEquals(new int[] {90, 270, 180, 0}, got[3]);
    }
}

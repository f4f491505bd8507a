/*
 * Lets tests play the Dart end of the app's Flutter engine. Each instance starts MainActivity
 * under Robolectric and reaches its DartExecutor. The tests encode outgoing calls and messages
 * with the standard codecs and record calls the platform sends back. addCamera registers a camera
 * with Robolectric's camera manager shadow, and the tests call it before building a DartSide. A
 * channel passed to received records only calls that arrive after the handler is installed, so it
 * must be set up before the action being observed.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import com.selnenix.bitopronew.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The Dart side of the running app, for the tests: MainActivity started, calls and received calls. */
public final class DartSide {
    /**
     * setup() takes the activity through creation to resumed and visible, so the engine exists
     * when the next field reads it; the two fields depend on this declaration order.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();

    /** The device gets a camera with these characteristics. */
    public static void addCamera(String id, int lensFacing, int sensorOrientation, Rect activeArray, float minZoom, float maxZoom) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        // Both zoom keys get maxZoom: the ratio range and the older max digital zoom key, so code
        // reading either key sees the same upper limit.
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(minZoom, maxZoom));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** Calls a method channel and returns the decoded reply envelope's result. */
    public Object call(String channel, String method, Object arguments) {
        // A one-element array lets the reply lambda store its result, because a Java lambda can
        // only capture effectively final locals.
        Object[] reply = {null};
        dart.sendFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                r -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(r));
        // Idling the main looper runs queued handler work and posted replies before the result is
        // read; a reply that comes later leaves null.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Sends on a basic message channel (standard codec) and returns the decoded reply. */
    public Object send(String channel, Object message) {
        // No looper is idled here, so only a reply given before sendFromDart returns is seen;
        // otherwise the method returns null.
        Object[] reply = {null};
        dart.sendFromDart(channel, StandardMessageCodec.INSTANCE.encodeMessage(message),
                r -> reply[0] = StandardMessageCodec.INSTANCE.decodeMessage(r));
        return reply[0];
    }

    /** Method calls the platform sends to Dart on the channel, answered with null. */
    public List<MethodCall> received(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        // Replaces any handler already on the channel. The returned list keeps filling as later
        // calls arrive, so tests read it after triggering them.
        dart.setDartMessageHandler(channel, (message, reply) -> {
            calls.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
            // Every call is answered with a success envelope holding null, so the platform's
            // result callback completes.
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
        });
        return calls;
    }
}

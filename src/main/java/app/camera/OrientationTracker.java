/*
 * Tracks the device's physical orientation for one camera and turns it into rotation angles for
 * the preview and the sensor. startListening registers a receiver for configuration-change
 * broadcasts and also runs it once straight away. Each run reads the display rotation and the
 * configuration orientation in detectOrientation, sends a change event to Dart through
 * DartMessenger when the result differs from lastOrientation, and then stores it.
 * getPreviewRotation and getSensorRotation combine lastOrientation with the sensor angle and lens
 * side fixed at creation, and detect the orientation on demand while nothing has been stored yet.
 */
package app.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.DartMessenger;

public class OrientationTracker {
    private final Activity activity;
    private final DartMessenger dartMessenger;
    /**
     * Sensor mounting angle in degrees, fixed at creation and added into both rotation results.
     */
    private final int sensorOrientation;
    private final boolean frontFacing;
    /**
     * Null until the first updateOrientation run; until then the compute methods detect the
     * orientation on demand instead.
     */
    private PlatformChannel.DeviceOrientation lastOrientation;
    /**
     * Non-null exactly while registered; startListening and stopListening use it as a guard, so
     * neither registers nor unregisters twice.
     */
    private BroadcastReceiver receiver;
    private static final IntentFilter configurationFilter =
            new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);

    private OrientationTracker(
            Activity activity,
            DartMessenger dartMessenger,
            boolean frontFacing,
            int sensorOrientation) {
        this.activity = activity;
        this.dartMessenger = dartMessenger;
        this.frontFacing = frontFacing;
        this.sensorOrientation = sensorOrientation;
    }

    public static OrientationTracker create(
            Activity activity,
            DartMessenger dartMessenger,
            boolean frontFacing,
            int sensorOrientation) {
        return new OrientationTracker(
                activity,
                dartMessenger,
                frontFacing,
                sensorOrientation);
    }

    /**
     * newOrientation.equals(null) is false, so the first detection after creation always sends an
     * event.
     */
    static void notifyIfChanged(
            PlatformChannel.DeviceOrientation newOrientation,
            PlatformChannel.DeviceOrientation lastOrientation,
            DartMessenger dartMessenger) {
        if (!newOrientation.equals(lastOrientation)) {
            dartMessenger.sendDeviceOrientationChangeEvent(newOrientation);
        }
    }

    @SuppressWarnings("deprecation")
    Display getDisplay() {
        WindowManager windowManager =
                (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public PlatformChannel.DeviceOrientation getLastOrientation() {
        return this.lastOrientation;
    }

    public int getPreviewRotation() {
        return computePreviewRotation(this.lastOrientation);
    }

    /**
     * Maps the orientation to a base angle, then adds the sensor angle and 270 modulo 360. For
     * example, PORTRAIT_UP with a sensor angle of 90 gives (90 + 90 + 270) % 360 = 90. The
     * landscape cases swap 0 and 180 between front and back lenses.
     */
    public int computePreviewRotation(PlatformChannel.DeviceOrientation orientation) {
        if (orientation == null) {
            orientation = detectOrientation();
        }
        // Stays 0 for any orientation that no case below matches.
        int rotation = 0;
        switch (orientation) {
            case PORTRAIT_UP:
                rotation = 90;
                break;
            case PORTRAIT_DOWN:
                rotation = 270;
                break;
            case LANDSCAPE_LEFT:
                rotation = this.frontFacing ? 180 : 0;
                break;
            case LANDSCAPE_RIGHT:
                rotation = this.frontFacing ? 0 : 180;
                break;
        }

        return (rotation + this.sensorOrientation + 270) % 360;
    }

    /**
     * The configuration decides between portrait and landscape, and the display rotation picks the
     * side. Rotation 0 or 90 counts as LANDSCAPE_LEFT or PORTRAIT_UP, and 180 or 270 as the
     * opposite side. Square, undefined or unknown configurations fall back to PORTRAIT_UP.
     */
    PlatformChannel.DeviceOrientation detectOrientation() {
        Display display = getDisplay();
        int rotation = display.getRotation();
        int orientation = this.activity.getResources().getConfiguration().orientation;
        PlatformChannel.DeviceOrientation currentOrientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    currentOrientation = PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT;
                } else {
                    currentOrientation = PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT;
                }
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    currentOrientation = PlatformChannel.DeviceOrientation.PORTRAIT_UP;
                } else {
                    currentOrientation = PlatformChannel.DeviceOrientation.PORTRAIT_DOWN;
                }
                break;
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                currentOrientation = PlatformChannel.DeviceOrientation.PORTRAIT_UP;
                break;
        }
        return currentOrientation;
    }

    public int getSensorRotation() {
        return computeSensorRotation(this.lastOrientation);
    }

    /**
     * Unlike the preview angle, the orientation angle is negated for front lenses before the
     * sensor angle is added, and the extra 360 keeps the sum non-negative before the modulo.
     * Example: a front lens at 270 in LANDSCAPE_LEFT gives (-270 + 270 + 360) % 360 = 0; a back
     * lens at 90 in LANDSCAPE_RIGHT gives (90 + 90 + 360) % 360 = 180.
     */
    public int computeSensorRotation(PlatformChannel.DeviceOrientation orientation) {
        if (orientation == null) {
            orientation = detectOrientation();
        }
        int rotation = 0;
        switch (orientation) {
            case PORTRAIT_UP:
                rotation = 0;
                break;
            case PORTRAIT_DOWN:
                rotation = 180;
                break;
            case LANDSCAPE_LEFT:
                rotation = 270;
                break;
            case LANDSCAPE_RIGHT:
                rotation = 90;
                break;
        }

        return ((this.frontFacing ? rotation * -1 : rotation) + this.sensorOrientation + 360) % 360;
    }

    /**
     * Detects, notifies and then stores, so notifyIfChanged compares against the value from the
     * previous run.
     */
    void updateOrientation() {
        PlatformChannel.DeviceOrientation newOrientation = detectOrientation();
        notifyIfChanged(newOrientation, this.lastOrientation, this.dartMessenger);
        this.lastOrientation = newOrientation;
    }

    public void startListening() {
        if(this.receiver != null) {
            return;
        }

        this.receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        OrientationTracker.this.updateOrientation();
                    }
                };
        this.activity.registerReceiver(this.receiver, configurationFilter);
        // Runs the handler directly with a null intent, which onReceive ignores. This sets
        // lastOrientation and tells Dart the current orientation at once, without waiting for the
        // first configuration change.
        this.receiver.onReceive(
                this.activity,
                null);
    }

    public void stopListening() {
        if (this.receiver == null) {
            return;
        }
        this.activity.unregisterReceiver(this.receiver);
        // Clearing the field lets a later startListening register a new receiver.
        this.receiver = null;
    }
}

// Stand-in for the camera_android plugin's DartMessenger (io.flutter.plugins.camera): sends the
// plugin's device events to Dart on "plugins.flutter.io/camera_android/fromPlatform".
package io.flutter.plugins.camera;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;

public class DartMessenger {
    private final MethodChannel deviceChannel;

    public DartMessenger(BinaryMessenger messenger) {
        deviceChannel = new MethodChannel(messenger, "plugins.flutter.io/camera_android/fromPlatform");
    }

    public void sendDeviceOrientationChangeEvent(PlatformChannel.DeviceOrientation orientation) {
        // Invokes on the calling thread, where the plugin's DartMessenger posts events through a
        // Handler.
        deviceChannel.invokeMethod("orientation_changed",
                Collections.singletonMap("orientation", orientation.encodedName));
    }
}

// Stand-in for the Flutter embedding's PlatformChannel (io.flutter.embedding.engine.systemchannels):
// only its DeviceOrientation enum, with the names the Dart side uses.
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
    public enum DeviceOrientation {
        PORTRAIT_UP("DeviceOrientation.portraitUp"),
        PORTRAIT_DOWN("DeviceOrientation.portraitDown"),
        LANDSCAPE_LEFT("DeviceOrientation.landscapeLeft"),
        LANDSCAPE_RIGHT("DeviceOrientation.landscapeRight");

        public final String encodedName;

        DeviceOrientation(String encodedName) {
            this.encodedName = encodedName;
        }

        public static DeviceOrientation fromValue(String encodedName) {
            for (DeviceOrientation orientation : values()) {
                if (orientation.encodedName.equals(encodedName)) {
                    return orientation;
                }
            }
            // Throws NoSuchFieldError here, whereas Flutter's fromValue throws the checked
            // NoSuchFieldException.
            throw new NoSuchFieldError("No such DeviceOrientation: " + encodedName);
        }
    }
}

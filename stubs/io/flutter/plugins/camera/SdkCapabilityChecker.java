// Stand-in for the camera_android plugin's SdkCapabilityChecker (io.flutter.plugins.camera).
package io.flutter.plugins.camera;

import android.os.Build;

public final class SdkCapabilityChecker {
    private SdkCapabilityChecker() {
    }

    /** CaptureRequest.CONTROL_ZOOM_RATIO exists from API 30. */
    public static boolean supportsZoomRatio() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}

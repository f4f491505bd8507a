// Stand-in for the device's camera: it hands each image put in front of it (by a test or the
// example driver, playing the world) as a frame to the one listener that opened it.
package device.camera;

import android.graphics.Bitmap;
import android.os.SystemClock;

public final class Camera {
    public interface FrameListener {
        void onFrame(Bitmap frame, long timestampNanos);
    }

    private static FrameListener listener;

    private Camera() {
    }

    public static synchronized void open(FrameListener frameListener) {
        listener = frameListener;
    }

    public static synchronized void close(FrameListener frameListener) {
        if (listener == frameListener) {
            listener = null;
        }
    }

    /** The camera sees this image; false when no one has it open. */
    public static boolean show(Bitmap image) {
        FrameListener current;
        synchronized (Camera.class) {
            current = listener;
        }
        if (current == null) {
            return false;
        }
        current.onFrame(image, SystemClock.elapsedRealtimeNanos());
        return true;
    }
}

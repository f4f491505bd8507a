// Stand-in for androidx.core.math.MathUtils (androidx.core is an AAR): the clamp the app calls.
package androidx.core.math;

public final class MathUtils {
    private MathUtils() {
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}

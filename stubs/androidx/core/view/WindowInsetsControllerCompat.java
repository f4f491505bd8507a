// Stand-in for androidx.core's WindowInsetsControllerCompat (an AAR): hands on to the window's
// WindowInsetsController.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final WindowInsetsController controller;

    /**
     * The view argument is ignored here; the library uses it on releases before API 30.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        controller = window.getInsetsController();
    }

    public void hide(int types) {
        if (controller != null) controller.hide(types);
    }

    public int getSystemBarsBehavior() {
        return controller != null ? controller.getSystemBarsBehavior() : 0;
    }

    public void setSystemBarsBehavior(int behavior) {
        if (controller != null) controller.setSystemBarsBehavior(behavior);
    }
}

// The liveness SDK's capture screen in the liveness script (examples/liveness.script); DartSideDriver hands
// it the commands it does not know. Android's part: it opens the screen the SDK asked for, as the system would.
//   screen <seconds>    opens the screen the SDK started (camera permission granted), or goes on with the one
//                       open when no new one was started, and prints each prompt, face event and flash colour it shows, for up to <seconds>
//                       or until the screen closes
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;
import com.jallelor.sdk.R;
import com.jallelor.sdk.graphics.jallelor.OpenGLRenderer;
import com.jallelor.sdk.ui.views.HovalayView;
import java.time.Duration;
import java.util.Objects;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class LivenessScreenHost {
    /** The screen open now, if any. */
    private static ActivityController<? extends Activity> open;

    private LivenessScreenHost() {
    }

    static boolean command(String line) throws Exception {
        String[] w = line.split("\\s+");
        if (!w[0].equals("screen")) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        long deadline = System.currentTimeMillis() + Long.parseLong(w[1]) * 1000;
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null && open != null) {
            watchUntil(open, false, deadline);
            return true;
        }
        if (open != null) {
            open.pause().stop().destroy();
        }
        while (intent == null && System.currentTimeMillis() < deadline) {
            tick();
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            System.out.println("  no screen was opened");
            return true;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        open = Robolectric.buildActivity(type, intent);
        shownPrompt = "";
        shownFace = null;
        shownFlash = null;
        System.out.println("  screen " + type.getSimpleName() + " opens");
        watchUntil(open, true, deadline);
        return true;
    }

    /** Runs the screen (opening it first when new) and prints what it shows; what it shows is read beside the main looper. */
    private static void watchUntil(ActivityController<? extends Activity> screen, boolean isNew, long deadline) throws InterruptedException {
        Activity activity = screen.get();
        Thread watcher = new Thread(() -> watch(activity, deadline));
        watcher.start();
        if (isNew) {
            screen.setup();
        }
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            tick();
        }
        watcher.join();
        if (activity.isFinishing()) {
            screen.pause().stop().destroy();
            open = null;
            System.out.println("  screen closed");
        }
    }

    private static String shownPrompt = "";
    private static Object shownFace;
    private static Integer shownFlash;

    private static void watch(Activity activity, long deadline) {
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            TextView prompt = activity.getWindow() == null ? null : activity.findViewById(R.id.jallelor__promptTextView);
            if (prompt == null) {
                continue;
            }
            HovalayView oval = activity.findViewById(R.id.jallelor__hovalView);
            OpenGLRenderer preview = activity.findViewById(R.id.jallelor__rendererView);
            String text = prompt.getText().toString();
            if (!text.isEmpty() && !text.equals(shownPrompt)) {
                System.out.println("  prompt: " + text);
            }
            shownPrompt = text;
            if (!Objects.equals(oval.getFaceEvent(), shownFace)) {
                shownFace = oval.getFaceEvent();
                System.out.println("  face: " + shownFace);
            }
            Integer flash = preview.getBackground() instanceof ColorDrawable ? ((ColorDrawable) preview.getBackground()).getColor() : null;
            if (flash != null && !flash.equals(shownFlash)) {
                System.out.println(String.format("  flash: #%06X", flash & 0xFFFFFF));
            }
            shownFlash = flash;
        }
    }

    /** Lets the app's threads work for a moment, the main looper's clock going with them. */
    private static void tick() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

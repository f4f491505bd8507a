// The liveness SDK's capture screen in the liveness script (examples/liveness.script); DartSideDriver hands
// it the commands it does not know. Android's part: it opens the screen the SDK asked for, as the system would.
//   screen <seconds> [deny]   opens the screen the SDK started (camera permission granted; with deny the user refuses
//                       it when the screen asks), or goes on with the one open while its session runs, and prints each
//                       prompt, face event, flash colour and debug overlay switch it shows, for up to <seconds> or until the screen closes
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.R;
import com.jallelor.sdk.graphics.jallelor.OpenGLRenderer;
import com.jallelor.sdk.ui.views.HovalayView;
import java.time.Duration;
import java.util.Objects;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

final class LivenessScreenHost {
    /** The screen open now, if any. */
    private static ActivityController<? extends Activity> open;
    /** The session the open screen belongs to. */
    private static JalleLor.Session openSession;

    private LivenessScreenHost() {
    }

    static boolean command(String line) throws Exception {
        String[] w = line.split("\\s+");
        if (!w[0].equals("screen")) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        boolean deny = w.length > 2 && w[2].equals("deny");
        if (deny) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        long deadline = System.currentTimeMillis() + Long.parseLong(w[1]) * 1000;
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null && open != null && openSession.isActive()) {
            watchUntil(open, false, deadline);
            return true;
        }
        if (open != null) {
            open.pause().stop().destroy();
            open = null;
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
        openSession = JalleLor.INSTANCE.getSessionState().getValue().getSession();
        shownPrompt = "";
        shownDebugSwitch = false;
        shownFace = null;
        shownFlash = null;
        System.out.println("  screen " + type.getSimpleName() + " opens");
        watchUntil(open, true, deadline);
        return true;
    }

    /**
     * Runs the screen (opening it first when new) and prints what it shows; what it shows is read beside the main looper,
     * from the moment its views exist (the session may run to its end while the rest of the setup idles the looper).
     */
    private static void watchUntil(ActivityController<? extends Activity> screen, boolean isNew, long deadline) throws InterruptedException {
        Activity activity = screen.get();
        if (isNew) {
            screen.create();
        }
        Thread watcher = new Thread(() -> watch(activity, deadline));
        watcher.start();
        if (isNew) {
            screen.start().postCreate(null).resume().visible();
        }
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            tick();
            answerPermissionRequest(activity);
        }
        watcher.join();
        if (activity.isFinishing()) {
            screen.pause().stop().destroy();
            open = null;
            System.out.println("  screen closed");
        }
    }

    /** Android's permission dialog, when the screen asks for the camera (denied for this screen): the user refuses it. */
    private static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(activity).getNextStartedActivity(); // the dialog Android started for it
            System.out.println("  the user denies " + String.join(", ", asked.requestedPermissions));
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }
    }

    private static ShadowActivity.PermissionsRequest answered;
    private static String shownPrompt = "";
    private static Object shownFace;
    private static Integer shownFlash;
    private static boolean shownDebugSwitch;

    private static void watch(Activity activity, long deadline) {
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            TextView prompt = activity.getWindow() == null || activity.getWindow().peekDecorView() == null ? null
                    : activity.findViewById(R.id.jallelor__promptTextView);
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
            boolean debugSwitch = activity.findViewById(R.id.jallelor__debugOverlaySwitch).getVisibility() == View.VISIBLE;
            if (debugSwitch && !shownDebugSwitch) {
                System.out.println("  debug overlay switch shown");
            }
            shownDebugSwitch = debugSwitch;
        }
    }

    /** Lets the app's threads work for a moment, the main looper's clock going with them. */
    private static void tick() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

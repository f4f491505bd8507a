// The liveness SDK's capture screen in the liveness script (examples/liveness.script); DartSideDriver hands
// it the commands it does not know. Android's part: it opens the screen the SDK asked for, as the system would.
//   screen <seconds>    opens the screen the SDK started (camera permission granted) and prints each prompt,
//                       face event and flash colour it shows, for up to <seconds> or until the screen closes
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
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < deadline) {
            tick();
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            System.out.println("  no screen was opened");
            return true;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        Activity activity = screen.get();
        System.out.println("  screen " + type.getSimpleName() + " opened");
        TextView prompt = activity.findViewById(R.id.jallelor__promptTextView);
        HovalayView oval = activity.findViewById(R.id.jallelor__hovalView);
        OpenGLRenderer preview = activity.findViewById(R.id.jallelor__rendererView);
        String shownPrompt = "";
        Object shownFace = null;
        Integer shownFlash = null;
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            tick();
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
        if (activity.isFinishing()) {
            screen.pause().stop().destroy();
            System.out.println("  screen closed");
        }
        return true;
    }

    /** Lets the app's threads work for a moment, the main looper's clock going with them. */
    private static void tick() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

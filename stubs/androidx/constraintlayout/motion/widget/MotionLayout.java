// Stand-in for androidx.constraintlayout's MotionLayout (AAR only), called members only: a FrameLayout
// that moves between states (constraint set ids). A transition takes TRANSITION_MILLIS on the main
// looper and then reports its end to the listener; it draws no frames in between.
package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import java.util.HashMap;
import java.util.Map;

public class MotionLayout extends FrameLayout {
    /** MotionScene's default transition duration. */
    public static final long TRANSITION_MILLIS = 400;

    public interface TransitionListener {
        void onTransitionStarted(MotionLayout motionLayout, int startId, int endId);

        void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress);

        void onTransitionCompleted(MotionLayout motionLayout, int currentId);

        void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, ConstraintSet> constraintSets = new HashMap<>();
    private TransitionListener listener;
    private int startState = -1;
    private int endState = -1;
    private int currentState = -1;

    public MotionLayout(Context context) {
        super(context);
    }

    public MotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionListener(TransitionListener listener) {
        this.listener = listener;
    }

    /** Selects the transition from one state to another, placing the layout at its start. */
    public void setTransition(int beginId, int endId) {
        startState = beginId;
        endState = endId;
        currentState = beginId;
    }

    public void transitionToEnd() {
        final int begin = startState;
        final int end = endState;
        if (listener != null) {
            listener.onTransitionStarted(this, begin, end);
        }
        handler.postDelayed(() -> {
            currentState = end;
            if (listener != null) {
                listener.onTransitionChange(this, begin, end, 1f);
                listener.onTransitionCompleted(this, end);
            }
        }, TRANSITION_MILLIS);
    }

    /** Jumps to the state with the given constraints; a running transition ends without completing. */
    public void updateState(int stateId, ConstraintSet set) {
        handler.removeCallbacksAndMessages(null);
        constraintSets.put(stateId, set);
        currentState = stateId;
    }

    public ConstraintSet getConstraintSet(int id) {
        return constraintSets.computeIfAbsent(id, key -> new ConstraintSet());
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    public int getStartState() {
        return startState;
    }

    public int getEndState() {
        return endState;
    }

    public int getCurrentState() {
        return currentState;
    }
}

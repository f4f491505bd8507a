// Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime, an AAR): moves each observer
// step by step to the owner's state.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, Observed> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    private static final class Observed {
        State state;
        final LifecycleEventObserver observer;

        Observed(LifecycleEventObserver observer, State state) {
            this.observer = observer;
            this.state = state;
        }
    }

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        final Observed observed = new Observed(Lifecycling.lifecycleEventObserver(observer),
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        if (observers.putIfAbsent(observer, observed) == null) sync(observed);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * No main-thread check in this stub, unlike the library, which throws when its methods run off
     * the main thread.
     */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (Observed observed : new ArrayList<>(observers.values())) sync(observed);
    }

    private void sync(Observed observed) {
        while (observed.state != state && observers.containsValue(observed)) {
            final Event event = observed.state.compareTo(state) < 0
                    ? Event.upFrom(observed.state) : Event.downFrom(observed.state);
            if (event == null) return;
            observed.state = event.getTargetState();
            observed.observer.onStateChanged(owner, event);
        }
    }
}

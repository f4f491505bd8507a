// Stand-in for androidx.lifecycle's LiveData (lifecycle-livedata-core, an AAR): holds a value and hands
// each new one to the observers whose owner is at least started (and once more when an owner becomes
// started); an observer is dropped when its owner is destroyed. Main thread only.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Bound> observers = new LinkedHashMap<>();
    private T value;
    private int version = -1;

    private final class Bound implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        int seen = -1;

        Bound(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                observers.remove(observer);
                owner.getLifecycle().removeObserver(this);
            } else {
                dispatch();
            }
        }

        void dispatch() {
            if (seen < version && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                seen = version;
                observer.onChanged(value);
            }
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Bound bound = new Bound(owner, observer);
        if (observers.putIfAbsent(observer, bound) == null) {
            owner.getLifecycle().addObserver(bound);
        }
    }

    protected void setValue(T value) {
        this.value = value;
        version++;
        for (Bound bound : new java.util.ArrayList<>(observers.values())) {
            bound.dispatch();
        }
    }

    public T getValue() {
        return value;
    }
}

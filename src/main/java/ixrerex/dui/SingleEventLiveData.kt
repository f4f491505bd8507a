package ixrerex.dui

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [LiveData] that emits a change to the registered observers
 * only once.
 */
internal class SingleEventLiveData<T> : MutableLiveData<T>() {

    /**
     * True from setValue until the first observer gets the value.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Forward the value only if it has not been delivered yet
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                // The flag is shared by all observers, so with several observers only the first
                // one called gets each value.
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(value: T) {
        // The flag is set before super.setValue, because super dispatches at once and the wrappers
        // check the flag.
        pending.set(true)
        super.setValue(value)
    }
}

// Stand-in for androidx.lifecycle's AbstractSavedStateViewModelFactory (an AAR): creates a ViewModel with
// a SavedStateHandle that starts from the default arguments.
package androidx.lifecycle;

import android.os.Bundle;
import androidx.savedstate.SavedStateRegistryOwner;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSavedStateViewModelFactory {
    private final Bundle defaultArgs;

    /**
     * The owner is ignored here; the library restores the handle from the owner's
     * SavedStateRegistry.
     */
    public AbstractSavedStateViewModelFactory(SavedStateRegistryOwner owner, Bundle defaultArgs) {
        this.defaultArgs = defaultArgs;
    }

    protected abstract <T extends ViewModel> T create(String key, Class<T> modelClass, SavedStateHandle handle);

    public <T extends ViewModel> T create(Class<T> modelClass) {
        Map<String, Object> state = new HashMap<>();
        if (defaultArgs != null) {
            for (String key : defaultArgs.keySet()) {
                state.put(key, defaultArgs.get(key));
            }
        }
        return create(modelClass.getCanonicalName(), modelClass, new SavedStateHandle(state));
    }
}

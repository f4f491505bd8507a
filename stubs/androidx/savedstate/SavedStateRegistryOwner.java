// Stand-in for androidx.savedstate's SavedStateRegistryOwner (an AAR): a LifecycleOwner whose state is
// saved (no member is called).
package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateRegistryOwner extends LifecycleOwner {
}

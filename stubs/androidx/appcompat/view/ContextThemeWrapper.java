// Stand-in for androidx.appcompat's ContextThemeWrapper (AAR only): a context with its own theme,
// handed on to the framework's ContextThemeWrapper.
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}

// Stand-in for androidx.lifecycle's ViewModel (lifecycle-viewmodel, an AAR): a plain base class.
package androidx.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}

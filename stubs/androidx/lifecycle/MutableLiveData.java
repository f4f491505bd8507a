// Stand-in for androidx.lifecycle's MutableLiveData (lifecycle-livedata-core, an AAR).
package androidx.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}

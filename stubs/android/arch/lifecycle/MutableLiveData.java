// Stand-in (stubs/): replaces a class of android.arch.lifecycle 1.1.1, which Maven Central does not serve.
package android.arch.lifecycle;

/** Stand-in for android.arch.lifecycle:livedata-core:1.1.1 (not on Maven Central). */
public class MutableLiveData<T> extends LiveData<T> {
    @Override public void postValue(T value) { super.postValue(value); }
    @Override public void setValue(T value) { super.setValue(value); }
}

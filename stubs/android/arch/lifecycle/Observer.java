// Stand-in (stubs/): replaces a class of android.arch.lifecycle 1.1.1, which Maven Central does not serve.
package android.arch.lifecycle;

/** Stand-in for android.arch.lifecycle:livedata-core:1.1.1 (not on Maven Central). */
public interface Observer<T> {
    void onChanged(T t);
}

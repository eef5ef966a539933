// Stand-in (stubs/): replaces a class of android.arch.lifecycle 1.1.1, which Maven Central does not serve.
package android.arch.lifecycle;

import java.util.HashMap;

/** Stand-in for android.arch.lifecycle:viewmodel:1.1.1 (not on Maven Central). */
public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel old = map.put(key, viewModel);
        if (old != null) old.onCleared();
    }

    final ViewModel get(String key) { return map.get(key); }

    public final void clear() {
        for (ViewModel vm : map.values()) vm.onCleared();
        map.clear();
    }
}

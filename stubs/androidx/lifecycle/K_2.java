// Stand-in for a library's holder of saved state handles under a short name: one per owner, kept
// in the owner's ViewModelStore.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class K_2 extends ViewModel {
    public final Map<String, SavedStateHandle> handles = new LinkedHashMap<>();

    public static K_2 f(ViewModelStoreOwner owner) {
        return new ViewModelProvider(owner, new ViewModelProvider.NewInstanceFactory()).get(K_2.class);
    }
}

// Stand-in for a library's constraint tracker under a short name: tracks while it has listeners.
package j0;

import java.util.LinkedHashSet;

public final class f_2 {
    public final Object c = new Object();
    public final LinkedHashSet<i0.b_2> d = new LinkedHashSet<>();
    public boolean tracking = true;

    /** Stops tracking. */
    public void d() {
        tracking = false;
    }
}

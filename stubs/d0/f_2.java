// Stand-in for a library's work processor under a short name: its lock and listener list.
package d0;

import java.util.ArrayList;

public final class f_2 {
    public final Object k = new Object();
    public final ArrayList<c_2> j = new ArrayList<>();
}

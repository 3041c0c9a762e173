// Stand-in for a library's open-helper settings under a short name.
package W;

import android.content.Context;

public final class g_2 {
    public final Context d;
    /** The database name; null for an in-memory database. */
    public final String e;
    public final f_2.Callback f;
    /** Whether the database goes under the no-backup directory. */
    public final boolean g;
    /** Whether data may be lost when recovering from corruption. */
    public final boolean h_2;
    /** Whether write-ahead logging is on. */
    public final boolean j;

    public g_2(Context d, String e, f_2.Callback f, boolean g, boolean h_2, boolean j) {
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h_2 = h_2;
        this.j = j;
    }
}

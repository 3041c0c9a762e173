// Stand-in for a library's SQLiteOpenHelper under a short name: a real one on the settings of g_2.
package W;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class f_2 extends SQLiteOpenHelper {
    public final B1.c_2 ref;
    public final Callback callback;
    /**
     * Only stored in this stub, whereas the library's helper can delete and reopen a corrupt
     * database when data loss is allowed.
     */
    public final boolean allowDataLoss;

    public f_2(Context context, String name, B1.c_2 ref, Callback callback, boolean allowDataLoss) {
        super(context, name, null, callback.version);
        this.ref = ref;
        this.callback = callback;
        this.allowDataLoss = allowDataLoss;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        callback.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callback.onUpgrade(db, oldVersion, newVersion);
    }

    /** Creates or upgrades the schema. */
    public abstract static class Callback {
        public final int version;

        public Callback(int version) {
            this.version = version;
        }

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}

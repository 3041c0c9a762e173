// Stand-in for a library's shared SQL statement under a short name.
package R;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class n_2 {
    public final SQLiteDatabase database;
    public final String sql;

    public n_2(SQLiteDatabase database, String sql) {
        this.database = database;
        this.sql = sql;
    }

    /** Compiles a new statement for sql. */
    public SQLiteStatement m() {
        return database.compileStatement(sql);
    }
}

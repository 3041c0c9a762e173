/*
 * Zero-argument factory whose result depends on mode and on the type held in target. Mode 0 builds
 * an UpdateDialog for the activity, mode 2 builds a SQLiteOpenHelper, modes 1 and 3 delegate to
 * target, and any other mode allocates an array sized from target.
 */
package app.courier;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.lifecycle.ViewModelStoreOwner;

import ir.bidarfood.app.MainActivity;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ProviderLambda extends Lambda implements Function0 {
    public final int mode;
    public final Object target;

    public ProviderLambda(int mode, Object target) {
        super(0);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        SQLiteOpenHelper helper;
        switch (this.mode) {
            case 0:
                return new UpdateDialog((MainActivity) this.target);
            case 1:
                return ((R.n_2) this.target).m();
            case 2:
                int sdk = Build.VERSION.SDK_INT;
                W.g_2 openHelper = (W.g_2) this.target;
                // The path goes under the no-backup files directory only on API 23 and later, when
                // e is non-null and g is set. Otherwise e is passed unchanged.
                if (sdk < 23 || openHelper.e == null || !openHelper.g) {
                    helper = new W.f_2(openHelper.d, openHelper.e, new B1.c_2(18), openHelper.f, openHelper.h_2);
                } else {
                    Context context = openHelper.d;
                    Intrinsics.checkNotNullParameter(context, "context");
                    File noBackupFilesDir = context.getNoBackupFilesDir();
                    Intrinsics.checkNotNullExpressionValue(noBackupFilesDir, "context.noBackupFilesDir");
                    helper = new W.f_2(openHelper.d, new File(noBackupFilesDir, openHelper.e).getAbsolutePath(), new B1.c_2(18), openHelper.f, openHelper.h_2);
                }
                // Write-ahead logging is set from j on whichever helper was built.
                helper.setWriteAheadLoggingEnabled(openHelper.j);
                return helper;
            case 3:
                return androidx.lifecycle.K_2.f((ViewModelStoreOwner) this.target);
            default:
                // The new array matches the target array's length, and its slots start null.
                return new h0.c_2[((c2.f_2[]) this.target).length];
        }
    }
}

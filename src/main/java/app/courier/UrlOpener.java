/*
 * Zero-argument action chosen by mode. Mode 0 parses argument as a URI and has the activity open
 * it. Any other mode removes a listener from the tracker reached through owner. Both return Unit.
 */
package app.courier;

import android.net.Uri;

import ir.bidarfood.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UrlOpener extends Lambda implements Function0 {
    public final int mode;
    public final Object owner;
    public final Object argument;

    public UrlOpener(Object owner, int mode, Object argument) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Uri parse = Uri.parse((String) this.argument);
                Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
                ((MainActivity) this.owner).openUri(parse);
                break;
            default:
                j0.f_2 tracker = ((i0.d_2) this.owner).a;
                i0.b_2 listener = (i0.b_2) this.argument;
                Intrinsics.checkNotNullParameter(listener, "listener");
                synchronized (tracker.c) {
                    // Under the lock on c, d() runs only when the remove actually took out
                    // listener and left the set empty. Removing an absent listener, or one of
                    // several, does nothing more.
                    if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                        tracker.d();
                    }
                }
                break;
        }
        return Unit.INSTANCE;
    }
}

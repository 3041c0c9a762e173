/*
 * Turns one map entry into a form field: the key and value are URL-encoded as UTF-8 and joined
 * with "=", so key "a b" with value "x&y" gives "a+b=x%26y". ENCODER is a shared one-argument
 * instance.
 */
package app.courier;

import java.net.URLEncoder;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FormEncoder extends Lambda implements Function1 {
    public static final FormEncoder ENCODER = new FormEncoder(1);

    @Override
    public final Object invoke(Object obj) {
        try {
            Map.Entry entry = (Map.Entry) obj;
            Intrinsics.checkNotNullParameter(entry, "it");
            return URLEncoder.encode((String) entry.getKey(), "UTF-8") + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");
        } catch (Throwable th) {
            // Any exception from the casts or the encoding, including a null key or value, is
            // rethrown unchanged rather than wrapped.
            throw sneakyThrow(th);
        }
    }

    public FormEncoder(int arity) {
        super(arity);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Posts a device token to the site: invoked with the token (GateTest runs it through
 * TaskListener), it builds a form of token and csrf and hands it to MainActivity.post, which sends
 * it off the UI thread.
 */
package app.courier;

import ir.bidarfood.app.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Takes the push token and sends it to the site with the session's csrf token. */
public final class TaskResultHandler extends Lambda implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public TaskResultHandler(int mode, MainActivity activity) {
        super(1);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object token) {
        // Insertion order is kept, so the body reads token first, e.g. token=tok+1&csrf=c9.
        Map<String, String> fields = new LinkedHashMap<>();
        // The argument must be a String; csrf is read when this runs, not when the handler was
        // made.
        fields.put("token", (String) token);
        fields.put("csrf", this.activity.csrf);
        MainActivity.post(this.activity, "api/token.php", fields);
        return Unit.INSTANCE;
    }
}

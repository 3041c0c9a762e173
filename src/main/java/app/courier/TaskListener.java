/*
 * Connects a Play services Task to Kotlin code: on success the result goes unchanged and uncast to
 * a one-argument function, and that function's return value is dropped.
 */
package app.courier;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/** Hands a task's result to fn. */
public final class TaskListener implements OnSuccessListener {
    public final Function1 fn;
    public final int mode;

    public TaskListener(Function1 fn, int mode) {
        this.fn = fn;
        this.mode = mode;
    }

    @Override
    public final void onSuccess(Object result) {
        this.fn.invoke(result);
    }
}

/*
 * Runnable that performs one of three deferred actions chosen by variant. Variant 0 applies the
 * page's online state and token to the activity and starts or stops OnlineService. Variant 1
 * notifies a group of listeners of an id under a lock. Any other variant sets or clears the Play
 * services notification delegate. The listener-source constructor always fixes variant 1 with
 * enabled false.
 */
package app.courier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.TaskCompletionSource;

import ir.bidarfood.app.MainActivity;
import ir.bidarfood.app.OnlineService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * What target and payload hold depends on variant. Variant 0 uses a MainActivity and a token
 * string, 1 a listener source and an id, and any other value a Context and a TaskCompletionSource that is
 * completed on every exit.
 */
public final class ServiceAction implements Runnable {
    public final int variant;
    public final Object target;
    public final boolean enabled;
    public final Object payload;

    public ServiceAction(Context context, boolean enabled, Object payload, int variant) {
        this.variant = variant;
        this.target = context;
        this.enabled = enabled;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                boolean online = this.enabled;
                String csrf = (String) this.payload;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(csrf, "$csrf");
                // The token is saved under "csrf" only when csrf is not blank. refreshSession
                // runs in both cases.
                if (!StringsKt.isBlank(csrf)) {
                    mainActivity.getSharedPreferences("bf", Context.MODE_PRIVATE).edit().putString("csrf", csrf).apply();
                }
                mainActivity.refreshSession();
                // online is stored on the activity before the service is started or stopped.
                mainActivity.online = online;
                if (online) {
                    // No start is attempted while OnlineService.running is true, and start
                    // failures are ignored. The intent carries "fcm" set to false.
                    if (!OnlineService.running) {
                        try {
                            ContextCompat.startForegroundService(mainActivity, new Intent(mainActivity, OnlineService.class).putExtra("fcm", false));
                        } catch (Exception unused) {
                        }
                    }
                }
                if (!online && OnlineService.running) {
                    try {
                        mainActivity.stopService(new Intent(mainActivity, OnlineService.class));
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                }
                return;
            case 1:
                d0.f_2 source = (d0.f_2) this.target;
                l0.j_2 id = (l0.j_2) this.payload;
                boolean flag = this.enabled;
                // Each listener is called while the lock on k is held, so a slow listener blocks
                // other code waiting on that lock.
                synchronized (source.k) {
                    for (d0.c_2 listener : source.j) {
                        listener.e(id, flag);
                    }
                }
                return;
            default:
                Context appContext = (Context) this.target;
                TaskCompletionSource completion = (TaskCompletionSource) this.payload;
                NotificationManager manager;
                // The labeled block lets configuration exit early. A matching UID breaks out with
                // manager set and goes on to the delegate step. A mismatch logs the error and
                // completes the task without touching the delegate.
                configure:
                {
                    try {
                        if (Binder.getCallingUid() == appContext.getApplicationInfo().uid) {
                            SharedPreferences.Editor edit = appContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).edit();
                            edit.putBoolean("proxy_notification_initialized", true);
                            edit.apply();
                            manager = (NotificationManager) ServiceLocator.notificationManager(appContext);
                            break configure;
                        }
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + appContext.getPackageName());
                    } catch (Throwable th) {
                        // completion is given a null result before the throwable propagates, so
                        // anything waiting on its task is released even on failure.
                        completion.setResult(null);
                        throw th;
                    }
                    completion.setResult(null);
                    return;
                }
                try {
                    // With enabled, the delegate becomes the Play services package. Without it,
                    // the delegate is cleared only if it is currently that package, so a delegate
                    // set by anything else stays.
                    if (this.enabled) {
                        manager.setNotificationDelegate("com.google.android.gms");
                    } else {
                        String notificationDelegate = manager.getNotificationDelegate();
                        if ("com.google.android.gms".equals(notificationDelegate)) {
                            manager.setNotificationDelegate(null);
                        }
                    }
                } catch (Throwable th2) {
                    completion.setResult(null);
                    throw th2;
                }
                completion.setResult(null);
                return;
        }
    }

    public ServiceAction(d0.f_2 source, l0.j_2 id) {
        this.variant = 1;
        this.target = source;
        this.payload = id;
        this.enabled = false;
    }
}

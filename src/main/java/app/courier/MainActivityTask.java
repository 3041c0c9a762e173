/*
 * Runnable that performs one of two activity actions chosen by mode. Mode 0 navigates the activity
 * to value as a URL. Any other mode treats value as the name of a system screen to open and acts
 * only on "notif", "fsi" or "battery"; any other string returns without doing anything.
 */
package app.courier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import ir.bidarfood.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public MainActivityTask(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String url = this.value;
                Intrinsics.checkNotNullParameter(url, "$url");
                mainActivity.navigateTo(url);
                break;
            default:
                MainActivity host = this.activity;
                Intrinsics.checkNotNullParameter(host, "this$0");
                String what = this.value;
                Intrinsics.checkNotNullParameter(what, "$what");
                try {
                    // The hash comparisons only pick a branch, and each branch still checks
                    // equals, so a different string with a colliding hash returns without action.
                    int hashCode = what.hashCode();
                    Intent intent;
                    if (hashCode != -331239923) {
                        if (hashCode != 101692) {
                            if (hashCode != 105008944 || !what.equals("notif")) {
                                return;
                            }
                            // On API 33 and later, with notification permission missing, the
                            // "notif_asked2" flag is saved before the runtime prompt launches, so
                            // the prompt appears once. Later calls, or a granted permission, open
                            // the app's notification settings instead.
                            if (Build.VERSION.SDK_INT >= 33
                                    && ContextCompat.checkSelfPermission(host, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                                    && !host.getSharedPreferences("bf", Context.MODE_PRIVATE).getBoolean("notif_asked2", false)) {
                                host.getSharedPreferences("bf", Context.MODE_PRIVATE).edit().putBoolean("notif_asked2", true).apply();
                                host.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                                return;
                            }
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", host.getPackageName());
                        } else {
                            // Below API 34, "fsi" does nothing.
                            if (!what.equals("fsi") || Build.VERSION.SDK_INT < 34) {
                                return;
                            }
                            intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + host.getPackageName()));
                        }
                    } else {
                        if (!what.equals("battery")) {
                            return;
                        }
                        intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + host.getPackageName()));
                    }
                    host.startActivity(intent);
                } catch (Exception unused) {
                    try {
                        host.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + host.getPackageName())));
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }
}

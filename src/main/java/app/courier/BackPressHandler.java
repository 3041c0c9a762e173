/*
 * Decides what a back press does, in a mode chosen by the constructor: the MainActivity
 * constructor sets mode 0 with handleBack true, and the C_2 constructor sets mode 1 with
 * handleBack false. Both chain to the boolean constructor, which creates the listener list. In
 * mode 0, onBackPressed runs a fixed series of checks and stops at the first one that handles the
 * press: permission overlay, popup, WebView history, sending the task to the background, then
 * double-press exit. Any other mode passes the press to the C_2 host.
 */
package app.courier;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import ir.bidarfood.app.MainActivity;
import ir.bidarfood.app.R;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BackPressHandler {
    public final CopyOnWriteArrayList listeners;
    public Function0 handler;
    public Object host;
    public int mode;
    public boolean handleBack;

    public BackPressHandler(androidx.fragment.app.C_2 manager) {
        this(false);
        this.mode = 1;
        this.host = manager;
    }

    public final void onBackPressed() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.host;
                PermissionSetupController permissionSetupController = mainActivity.gate;
                if (permissionSetupController == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("gate");
                    throw null;
                }
                // While the permission overlay is visible, back never reaches the page. If asking
                // is not forced, the time is saved under "gate_last" and the overlay is hidden.
                // Otherwise the app goes to the background and the overlay stays.
                if (permissionSetupController.overlay.getVisibility() == View.VISIBLE) {
                    if (!permissionSetupController.forceAsk) {
                        permissionSetupController.prefs.edit().putLong("gate_last", System.currentTimeMillis()).apply();
                        permissionSetupController.hideOverlay();
                        return;
                    }
                    mainActivity.moveTaskToBack(true);
                    return;
                }
                // An open popup closes on back unless it is pinned. A pinned popup falls through
                // to the later checks.
                if (mainActivity.popupOpen && !mainActivity.popupPinned) {
                    MainActivity.closePopup(mainActivity);
                    return;
                }
                if (mainActivity.customView == null) {
                    WebView webView = mainActivity.web;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    String url = webView.getUrl();
                    // A null URL counts as not at home, so history is still tried. On the home
                    // page, goBack is skipped even when history exists.
                    boolean atHome = false;
                    if (url != null) {
                        Uri page = Uri.parse(url);
                        Uri home = Uri.parse("https://delivery.example/courier/");
                        if (Intrinsics.areEqual(page.getHost(), home.getHost()) && Intrinsics.areEqual(MainActivity.normalizePath(page.getPath()), MainActivity.normalizePath(home.getPath()))) {
                            atHome = true;
                        }
                    }
                    if (!atHome) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                    }
                }
                // An open popup that is pinned, or an online state, sends the task to the
                // background instead of finishing, so the activity keeps running.
                if (mainActivity.popupOpen || mainActivity.online) {
                    mainActivity.moveTaskToBack(true);
                    return;
                }
                // A second press within 2000 ms finishes the activity. For example, presses at
                // 10000 and 11500 ms finish it, but presses at 10000 and 12500 ms only store the
                // new time and show the toast again.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - mainActivity.lastBackPress < 2000) {
                    mainActivity.finish();
                    return;
                } else {
                    mainActivity.lastBackPress = currentTimeMillis;
                    Toast.makeText(mainActivity, R.string.press_back_exit, Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                androidx.fragment.app.C_2 manager = (androidx.fragment.app.C_2) this.host;
                manager.x(true);
                if (manager.h.a) {
                    manager.O();
                    return;
                } else {
                    manager.g.c();
                    return;
                }
        }
    }

    public BackPressHandler(MainActivity mainActivity) {
        this(true);
        this.mode = 0;
        this.host = mainActivity;
    }

    /**
     * Called directly, this leaves mode at 0 and host null.
     */
    public BackPressHandler(boolean handleBack) {
        this.handleBack = handleBack;
        this.listeners = new CopyOnWriteArrayList();
    }
}

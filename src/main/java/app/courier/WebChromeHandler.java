/*
 * WebChromeClient that passes page requests for location, device permissions and file picking to
 * the activity's launchers, and can mirror load progress into the activity's progress bar. Pending
 * location and file callbacks are stored on the activity so that launcher results can answer them
 * later.
 */
package app.courier;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import ir.bidarfood.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class WebChromeHandler extends WebChromeClient {
    public final boolean showProgress;
    public final MainActivity activity;

    public WebChromeHandler(MainActivity mainActivity, boolean showProgress) {
        this.showProgress = showProgress;
        this.activity = mainActivity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        MainActivity mainActivity = this.activity;
        // The system prompt is launched only when neither fine nor coarse location is granted.
        // Either one is enough to grant the page at once.
        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            mainActivity.geoOrigin = origin;
            mainActivity.geoCallback = callback;
            mainActivity.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
            return;
        }
        // Allows origin with retain false, so WebView does not remember the grant and asks again
        // later.
        callback.invoke(origin, true, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        MainActivity mainActivity = this.activity;
        // This method neither grants nor denies. IndexedTask decides on the UI thread.
        mainActivity.runOnUiThread(new IndexedTask(permissionRequest, 4, mainActivity));
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        Intrinsics.checkNotNullParameter(webView, "view");
        if (this.showProgress) {
            ProgressBar progressBar = this.activity.progress;
            if (progressBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(valueCallback, "callback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "params");
        MainActivity mainActivity = this.activity;
        // A pending chooser callback is answered with null before being replaced, since WebView
        // expects one value per callback.
        ValueCallback previousCallback = mainActivity.fileCallback;
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileCallback = valueCallback;
        // True tells WebView the callback will be answered later. If no activity handles the
        // intent, the stored callback is dropped and false is returned.
        try {
            mainActivity.fileChooserLauncher.launch(MainActivity.createChooserIntent(mainActivity, fileChooserParams));
            return true;
        } catch (ActivityNotFoundException unused) {
            mainActivity.fileCallback = null;
            return false;
        }
    }
}

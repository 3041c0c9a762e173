/*
 * WebViewClient used in two roles chosen by mode. Mode 0 serves the main WebView: it tracks the
 * current URL and progress bar, shows the offline page on main-frame failures, and routes links
 * through MainActivity.handleUrl. Any other mode serves the popup: it records popupUrl, loads
 * UrlPolicy-approved links in the main WebView, and closes the popup. The two
 * shouldOverrideUrlLoading overloads keep this routing the same across API levels.
 */
package app.courier;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.bidarfood.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import policy.UrlPolicy;

public final class WebViewHandler extends WebViewClient {
    public final int mode;
    public final MainActivity activity;

    public WebViewHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                // currentUrl is written at both start and finish, so it holds the finished URL
                // once loading ends.
                this.activity.currentUrl = url;
                View view = this.activity.progress;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                // The bar is shown again when the next page starts.
                view.setVisibility(View.GONE);
                // When url starts with the offline asset URL, history is cleared so
                // back cannot return to earlier pages.
                if (url != null && url.startsWith("file:///android_asset/offline.html")) {
                    webView.clearHistory();
                }
                // Only pages starting with "http" trigger session refresh, messaging
                // setup and a location send.
                if (url != null && url.startsWith("http")) {
                    // These run on every finished http or https page, including reloads and
                    // in-site navigation, so each step can run many times per session.
                    this.activity.afterPageLoad();
                    this.activity.refreshSession();
                    try {
                        // Messaging setup is wrapped in catch Throwable, so a Firebase failure
                        // never prevents the sendLocation call that follows.
                        // Fetches the push token and listens for the task's result.
                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new TaskListener(new TaskResultHandler(0, this.activity), 0));
                    } catch (Throwable unused) {
                    }
                    MainActivity.sendLocation(this.activity);
                    return;
                }
                return;
            default:
                // Popup mode only records the URL. The progress bar and currentUrl are left alone.
                Intrinsics.checkNotNullParameter(webView, "view");
                this.activity.popupUrl = url;
                return;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                this.activity.currentUrl = url;
                View view = this.activity.progress;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                // Shown at each start and hidden only in onPageFinished, so the bar stays visible
                // for a load that never finishes.
                view.setVisibility(View.VISIBLE);
                return;
            default:
                Intrinsics.checkNotNullParameter(webView, "view");
                this.activity.popupUrl = url;
                return;
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                // From API 23 on, only the request overload shows the offline page, so each
                // failure shows it once. Below 23, every error reported here shows it with
                // failingUrl.
                if (Build.VERSION.SDK_INT < 23) {
                    MainActivity.showOffline(this.activity, failingUrl);
                    return;
                }
                return;
            default:
                // Popup errors get WebViewClient's default handling.
                super.onReceivedError(webView, errorCode, description, failingUrl);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Uri url = webResourceRequest.getUrl();
                Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
                // handleUrl's result is returned as is. True stops WebView from loading the URL
                // itself, and false lets it load.
                return MainActivity.handleUrl(mainActivity, url);
            default:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                String url2 = webResourceRequest.getUrl().toString();
                Intrinsics.checkNotNullExpressionValue(url2, "toString(...)");
                // In the popup, a URL containing "/call.php" returns false, so the
                // popup loads it itself.
                if (url2.contains("/call.php")) {
                    return false;
                }
                // URLs accepted by UrlPolicy load in the main WebView and close the popup, and all
                // others go to handleUrl. Either way true is returned, and handleUrl's result is
                // ignored here.
                if (UrlPolicy.isAllowed(url2)) {
                    // If web is not yet set, a Kotlin uninitialized-property exception is thrown
                    // before anything loads or the popup closes.
                    WebView webView2 = mainActivity.web;
                    if (webView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    webView2.loadUrl(url2);
                    MainActivity.closePopup(mainActivity);
                } else {
                    Uri url3 = webResourceRequest.getUrl();
                    Intrinsics.checkNotNullExpressionValue(url3, "getUrl(...)");
                    MainActivity.handleUrl(mainActivity, url3);
                }
                return true;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Intrinsics.checkNotNullParameter(webResourceError, "error");
                // Errors for images, scripts and other subresources are ignored. Only a failed
                // main-frame load replaces the page with the offline view, which receives the
                // failing URL.
                if (webResourceRequest.isForMainFrame()) {
                    String uri = webResourceRequest.getUrl().toString();
                    MainActivity.showOffline(this.activity, uri);
                    return;
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // WebView calls this string overload before API 24. Both modes route it the same as the
        // request overload.
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                Uri uri = Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return MainActivity.handleUrl(this.activity, uri);
            default:
                // Here "/call.php" returns WebViewClient's default result, which is false, so the
                // popup loads it itself.
                if (url.contains("/call.php")) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // Approved URLs load in the main WebView before the popup closes. Other URLs go to
                // handleUrl, whose result is ignored, and true is returned either way.
                if (UrlPolicy.isAllowed(url)) {
                    this.activity.web.loadUrl(url);
                    MainActivity.closePopup(this.activity);
                } else {
                    MainActivity.handleUrl(this.activity, Uri.parse(url));
                }
                return true;
        }
    }
}

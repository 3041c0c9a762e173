/*
 * Loads the courier site and ties it to the device. onCreate registers the three result launchers
 * first, builds the permission gate, wires the main WebView's clients and bridge, then runs
 * MainActivityTask to load the home page. afterPageLoad either shows the gate's overlay or asks
 * the gate for a fix; the fix lands in lastLocation, and sendLocation posts it through post with
 * the cookie and csrf copied by refreshSession. The call WebView is made on first use and fully
 * torn down by closePopup, which also clears the popup flags.
 */
package ir.bidarfood.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.courier.BackPressHandler;
import app.courier.CourierBridge;
import app.courier.FormEncoder;
import app.courier.LocationCallback;
import app.courier.MainActivityTask;
import app.courier.PermissionSetupController;
import app.courier.ProviderLambda;
import app.courier.UpdateDialog;
import app.courier.WebChromeHandler;
import app.courier.WebViewHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import policy.UrlPolicy;

/**
 * The courier site in a WebView, with the Android bridge, the permission and location gate and a
 * second WebView for calls.
 */
public class MainActivity extends AppCompatActivity {
    public WebView web;
    public WebView popup;
    public ProgressBar progress;
    public PermissionSetupController gate;
    /**
     * popupOpen and popupPinned both turn true when a call opens and false only in closePopup;
     * minimizing hides the view but leaves them set.
     */
    public boolean popupOpen;
    public boolean popupPinned;
    public View customView;
    public boolean online;
    public long lastBackPress;
    /**
     * The main bridge ignores calls while this page is off the site, as BridgeTest shows; the
     * popup's bridge goes by popupUrl instead.
     */
    public String currentUrl;
    /**
     * Set from the popup's finished page, fragment included, and cleared by closePopup.
     */
    public String popupUrl;
    /** Latitude, longitude and accuracy of the latest fix. */
    public double[] lastLocation;
    /**
     * geoOrigin and geoCallback hold a geolocation prompt until the permission answer arrives; the
     * launcher answers once and clears both.
     */
    public String geoOrigin;
    public GeolocationPermissions.Callback geoCallback;
    /**
     * Only one chooser answer is pending at a time; CallTest shows a second request answers the
     * first with null.
     */
    public ValueCallback fileCallback;
    /** The site's session cookie and csrf token, sent with the app's own requests. */
    public String cookie;
    public String csrf = "";
    public ActivityResultLauncher<String[]> locationPermissionLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Launchers are registered here because the Activity Result API only allows registration
        // before the activity reaches STARTED.
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if (geoCallback != null) {
                // Any granted entry allows the page, so coarse location alone is enough; retain is
                // false, so the WebView asks again next time.
                geoCallback.invoke(geoOrigin, result.containsValue(true), false);
            }
            // Cleared even when no callback was waiting, so a stale origin never answers a later
            // prompt.
            geoCallback = null;
            geoOrigin = null;
        });
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        });
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (fileCallback != null) {
                // parseResult gives the chosen Uris, or null when the chooser was cancelled;
                // clearing the field makes each WebView request get one answer.
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                fileCallback = null;
            }
        });
        progress = findViewById(R.id.progress);
        // The gate must exist before any page finishes, since afterPageLoad and onResume use it
        // without a null check.
        gate = new PermissionSetupController(this, new LocationCallback(this));
        web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewHandler(this, 0));
        web.setWebChromeClient(new WebChromeHandler(this, true));
        // The page sees this object as window.Android; the popup passes false, which CallTest
        // reads back as exposeToPrimary.
        web.addJavascriptInterface(new CourierBridge(this, true), "Android");
        // Mode 0 with the home address starts the first load; openSettingsByName runs the same
        // class in mode 1.
        new MainActivityTask(this, UrlPolicy.home, 0).run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the location settings screen.
        if (gate.getSettingsLaunched()) {
            gate.setSettingsLaunched(false);
            gate.requestLocation();
        }
    }

    @Override
    public void onBackPressed() {
        new BackPressHandler(this).onBackPressed();
    }

    public void afterPageLoad() {
        if (!gate.hasRequiredPermissions()) {
            gate.showOverlay();
        } else {
            gate.requestLocation();
        }
    }

    public void refreshSession() {
        // The WebView's cookie for the home address and the csrf saved under bf are copied here;
        // post sends these copies, so later changes reach requests only after the next refresh. A
        // missing csrf becomes empty.
        cookie = CookieManager.getInstance().getCookie(UrlPolicy.home);
        csrf = getSharedPreferences("bf", MODE_PRIVATE).getString("csrf", "");
    }

    public void navigateTo(String url) {
        web.loadUrl(url);
    }

    public void openUri(Uri uri) {
        // A link no installed app can open is dropped without a message.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public void openSettingsByName(String what) {
        new MainActivityTask(this, what, 1).run();
    }

    /** Opens the call page in the popup WebView over the main one. */
    public void handleExternalCallSessionFromChat(String url) {
        // Made on first use and reused after minimizing; it gets JavaScript, WebViewHandler mode
        // 1, a non-primary chrome client and bridge, and covers the whole window through
        // addContentView.
        if (popup == null) {
            popup = new WebView(this);
            popup.getSettings().setJavaScriptEnabled(true);
            popup.setWebViewClient(new WebViewHandler(this, 1));
            popup.setWebChromeClient(new WebChromeHandler(this, false));
            popup.addJavascriptInterface(new CourierBridge(this, false), "Android");
            addContentView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Showing it again here brings back a minimized call before the new page loads.
        popup.setVisibility(View.VISIBLE);
        popup.loadUrl(url);
        popupOpen = true;
        popupPinned = true;
    }

    /** Hides the popup; the call goes on. */
    public void minimizeCallWindow() {
        if (popup != null) {
            popup.setVisibility(View.GONE);
        }
    }

    public void closeCallWindow() {
        closePopup(this);
    }

    public static void closePopup(MainActivity a) {
        if (a.popup != null) {
            ((ViewGroup) a.popup.getParent()).removeView(a.popup);
            a.popup.destroy();
            a.popup = null;
        }
        a.popupOpen = false;
        a.popupPinned = false;
        a.popupUrl = null;
    }

    public static String normalizePath(String path) {
        // Null becomes empty, and one trailing slash is trimmed: a/b/ gives a/b, a// gives a/.
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Site links load in the WebView (false), except an .apk, which starts the update; any other
     * link opens outside the app.
     */
    public static boolean handleUrl(MainActivity a, Uri uri) {
        // Any address off the site opens in another app and counts as handled (true).
        if (!UrlPolicy.isAllowed(uri.toString())) {
            a.openUri(uri);
            return true;
        }
        // The path excludes the query, so file.apk?code=12 still matches, and file.apk/ matches
        // after the trailing slash is trimmed.
        if (!normalizePath(uri.getPath()).endsWith(".apk")) {
            return false;
        }
        int versionCode = 0;
        try {
            // A missing code gives null, which parseInt also rejects with NumberFormatException,
            // so versionCode stays 0 for missing or non-numeric values.
            versionCode = Integer.parseInt(uri.getQueryParameter("code"));
        } catch (NumberFormatException ignored) {
        }
        ((UpdateDialog) new ProviderLambda(0, a).invoke()).show(versionCode, uri.toString());
        return true;
    }

    public static void showOffline(MainActivity a, String url) {
        // The failed address rides in the fragment; Uri.encode keeps its own ?, # and & from
        // splitting it.
        a.web.loadUrl("file:///android_asset/offline.html#" + Uri.encode(url));
    }

    public static Intent createChooserIntent(MainActivity a, WebChromeClient.FileChooserParams params) {
        // The page's accept intent is wrapped in a system chooser with no title; CallTest checks
        // the inner ACTION_GET_CONTENT.
        return Intent.createChooser(params.createIntent(), null);
    }

    public static void sendLocation(MainActivity a) {
        double[] location = a.lastLocation;
        // Nothing is posted before the first fix.
        if (location == null) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Values use Java's double text, so a float accuracy of 12.3 posts as 12.300000190734863
        // (GateTest); the LinkedHashMap keeps lat, lng, acc, csrf in that order.
        fields.put("lat", String.valueOf(location[0]));
        fields.put("lng", String.valueOf(location[1]));
        fields.put("acc", String.valueOf(location[2]));
        fields.put("csrf", a.csrf);
        post(a, "api/location.php", fields);
    }

    /** POSTs the fields as a form to the site's path, with the session cookie, off the UI thread. */
    public static void post(MainActivity a, String path, Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each field is encoded by FormEncoder and joined with &, the first without one; a
            // csrf of a b&c becomes csrf=a+b%26c.
            body.append(body.length() == 0 ? "" : "&").append(FormEncoder.ENCODER.invoke(field));
        }
        // Cookie and address are read on the calling thread, so the request uses this snapshot
        // even if the fields change while it runs; path is appended directly to home.
        String cookie = a.cookie;
        String url = UrlPolicy.home + path;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (cookie != null) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode waits for the server's answer before disconnect; the response
                // body is not read.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}

/*
 * Exposes methods to JavaScript in the activity's WebViews. Every method except role() first
 * checks that the page now loaded in the primary or popup WebView passes UrlPolicy. A refused call
 * does nothing, or, for notifStatus, returns an empty JSON object. Calls that touch the activity
 * or its views are posted to the UI thread, because JavaScript interface methods are invoked on a
 * WebView thread rather than the main one.
 */
package app.courier

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat
import ir.bidarfood.app.MainActivity
import policy.UrlPolicy

/**
 * JavaScript bridge for the courier pages. Every call is refused while the
 * page loaded in the WebView chosen by [exposeToPrimary] fails [UrlPolicy].
 */
class CourierBridge(
    val activity: MainActivity,
    val exposeToPrimary: Boolean,
) {
    /** Whether the URL currently loaded in the chosen WebView passes the policy. */
    fun isAllowedUrl(): Boolean = UrlPolicy.isAllowed(
        if (exposeToPrimary) activity.currentUrl else activity.popupUrl,
    )

    @JavascriptInterface
    fun setOnline(online: Boolean, csrf: String) {
        if (!isAllowedUrl()) return
        activity.runOnUiThread { ActiveRequestService.setOnline(activity, online, csrf) }
    }

    @JavascriptInterface
    fun openCall(url: String) {
        if (!isAllowedUrl()) return
        // The link itself must also pass the policy, and its path must end in /call.php; a URL
        // with no path becomes an empty string and is refused.
        if (!UrlPolicy.isAllowed(url)) return
        // Only a call.php page is opened.
        val path = Uri.parse(url).path ?: ""
        if (!path.endsWith("/call.php")) return
        activity.runOnUiThread { activity.handleExternalCallSessionFromChat(url) }
    }

    @JavascriptInterface
    fun notifStatus(): String {
        if (!isAllowedUrl()) return "{}"
        val notif = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        // Each check reports true on API levels older than the one that introduced its
        // restriction: 34 for full-screen intents and 23 for battery optimisation.
        val fsi = Build.VERSION.SDK_INT < 34 ||
            (ServiceLocator.notificationManager(activity) as NotificationManager).canUseFullScreenIntent()
        val battery = Build.VERSION.SDK_INT < 23 ||
            (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(activity.packageName)
        // Built by hand; the booleans are written unquoted, so the page reads them as JSON true or
        // false.
        return "{\"notif\":$notif,\"fsi\":$fsi,\"battery\":$battery" +
            ",\"role\":\"courier\",\"v\":\"1.1.4\"}"
    }

    @JavascriptInterface
    fun openSettings(what: String) {
        if (!isAllowedUrl()) return
        activity.runOnUiThread { activity.openSettingsByName(what) }
    }

    @JavascriptInterface
    fun role(): String = "courier"

    @JavascriptInterface
    fun minimizeCall() {
        if (!isAllowedUrl()) return
        activity.runOnUiThread { activity.minimizeCallWindow() }
    }

    @JavascriptInterface
    fun closeCall() {
        if (!isAllowedUrl()) return
        activity.runOnUiThread { activity.closeCallWindow() }
    }

}

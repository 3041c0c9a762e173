/*
 * Robolectric tests of the main WebView's Android bridge. Each builds the activity, takes the
 * CourierBridge registered as Android and sets currentUrl to the home page so the bridge accepts
 * calls. The tests cover the refusal of other origins, the online switch saving csrf and starting
 * or stopping OnlineService, the JSON notifStatus returns and the screen openSettings starts for
 * each name.
 */
package ir.bidarfood.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import app.courier.CourierBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.UrlPolicy

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * setup runs onCreate, so the bridge is registered before it is read on the next line.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.web).getJavascriptInterface("Android") as CourierBridge
    private val app = shadowOf(activity.application)

    /**
     * init runs after the property initializers, so every test starts on an allowed page unless it
     * changes currentUrl.
     */
    init {
        activity.currentUrl = UrlPolicy.home
    }

    @Test
    fun pagesOutsideThePolicyAreRefused() {
        activity.currentUrl = "https://other.example/courier/"
        bridge.setOnline(true, "t1")
        bridge.openSettings("battery")
        // With the page on another host every call is ignored: no online state, no service or
        // activity start, and {} from notifStatus; role still answers.
        assertFalse(activity.online)
        assertNull(app.nextStartedService)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("{}", bridge.notifStatus())
        assertEquals("courier", bridge.role())

        // The popup's bridge checks the popup's page, not the main one.
        activity.currentUrl = UrlPolicy.home
        // A non-primary bridge goes by popupUrl: unset, it returns {} though currentUrl is
        // allowed; a site popup page gets the full status.
        assertEquals("{}", CourierBridge(activity, false).notifStatus())
        activity.popupUrl = UrlPolicy.home + "call.php"
        assertTrue(CourierBridge(activity, false).notifStatus().startsWith("{\"notif\""))
    }

    @Test
    fun setOnlineSavesCsrfAndRunsTheService() {
        bridge.setOnline(true, "t1")
        // The csrf lands under bf/csrf, the same key refreshSession reads.
        assertEquals("t1", activity.getSharedPreferences("bf", 0).getString("csrf", null))
        assertEquals("t1", activity.csrf)
        assertTrue(activity.online)
        assertEquals(OnlineService::class.java.name, app.nextStartedService.component!!.className)

        // Creating the service sets running, which the next online call sees, so no second start
        // is queued.
        val service = Robolectric.buildService(OnlineService::class.java).create().startCommand(0, 0)
        assertTrue(OnlineService.running)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        bridge.setOnline(true, "t2")
        assertNull(app.nextStartedService)

        // A blank csrf doesn't replace the stored one, so t2 stays, yet the switch still stops the
        // service.
        bridge.setOnline(false, " ")
        assertEquals("t2", activity.csrf)
        assertFalse(activity.online)
        assertEquals(OnlineService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(OnlineService.running)
    }

    @Test
    fun notifStatusReportsTheDevice() {
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        // fsi is read from the host, so the test holds whatever full-screen intent support the
        // running SDK reports.
        val fsi = activity.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        assertEquals(
            "{\"notif\":false,\"fsi\":$fsi,\"battery\":true,\"role\":\"courier\",\"v\":\"1.1.4\"}",
            bridge.notifStatus(),
        )
    }

    @Test
    fun openSettingsOpensEachScreen() {
        // The first notif asks for the runtime permission; the second opens the app's notification
        // settings with its package as extra.
        bridge.openSettings("notif")
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        app.clearNextStartedActivities()
        bridge.openSettings("notif")
        val notif = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notif.action)
        assertEquals(activity.packageName, notif.getStringExtra("android.provider.extra.APP_PACKAGE"))

        bridge.openSettings("fsi")
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(activity).nextStartedActivity.action)
        bridge.openSettings("battery")
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.action)
        assertEquals("package:" + activity.packageName, battery.dataString)
        bridge.openSettings("sound")
        // An unknown name starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // A screen that can't be opened falls back to the app's details.
        val details = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.packageName))
        shadowOf(activity.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" }
        })
        // checkActivities makes starts fail unless an activity resolves them; only the details
        // screen does, so battery falls back to it.
        app.checkActivities(true)
        bridge.openSettings("battery")
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}

/*
 * Robolectric tests of the location gate and of the app's own form posts. LocalSite gives the home
 * address and captures each post's path, body and cookie, so the tests can follow permission
 * answers, the explanation dialogs, the location settings detour, stale fixes and the push token
 * through to the requests they produce.
 */
package ir.bidarfood.app

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.courier.TaskListener
import app.courier.TaskResultHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GateTest {
    private val site = LocalSite()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val app = shadowOf(activity.application)
    private val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
    private val status = activity.findViewById<TextView>(0x7f090061)

    @After
    fun close() = site.close()

    /**
     * Every fix has the same coordinates; ageMillis moves its time into the past to test
     * staleness.
     */
    private fun fix(provider: String, accuracy: Float, ageMillis: Long = 0) = Location(provider).apply {
        latitude = 35.7
        longitude = 51.4
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMillis
    }

    /**
     * Clicks the positive button of the newest dialog, then runs the main looper so the gate's
     * next step happens.
     */
    private fun pressGotIt() {
        (ShadowDialog.getShownDialogs().last() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gateLeadsThroughPermissionsAndDialogsToTheFirstFix() {
        // Cookie, csrf and two fixes exist before the page finishes; the network fix at 12.3 m
        // beats GPS at 30 m, as the posted acc shows.
        CookieManager.getInstance().setCookie(site.home, "sid=42")
        activity.getSharedPreferences("bf", 0).edit().putString("csrf", "c9").commit()
        locations.setLocationEnabled(true)
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30f))
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 12.3f))

        // Without location permission the finished page leaves the overlay showing loc_required.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, site.home)
        assertEquals(View.VISIBLE, activity.gate.overlay.visibility)
        assertEquals(activity.getString(R.string.loc_required), status.text)

        activity.findViewById<View>(0x7f09005f).performClick()
        // Once location is granted, RECORD_AUDIO and POST_NOTIFICATIONS are asked together as
        // extras.
        answerPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val extras = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), extras)
        // Each explanation dialog is marked in prefs when shown: battery first, then full-screen
        // intent after the first is dismissed.
        answerPermissions(activity)
        assertTrue(ShadowDialog.getShownDialogs().size == 1 && activity.gate.prefs.getBoolean("battery_asked", false))
        pressGotIt()
        assertTrue(ShadowDialog.getShownDialogs().size == 2 && activity.gate.prefs.getBoolean("fsi_asked", false))
        pressGotIt()
        assertEquals(activity.getString(R.string.loc_fetching), status.text)

        val post = site.nextPost()
        assertEquals("/courier/api/location.php", post.path)
        // The float accuracy widened to double shows here as 12.300000190734863, and csrf comes
        // from prefs.
        assertEquals("lat=35.7&lng=51.4&acc=12.300000190734863&csrf=c9", post.body)
        assertEquals("sid=42", post.cookie)
        // Three seconds of looper time let the overlay hide and the 2.5 s timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, activity.gate.overlay.visibility)
        // The 2.5 s fallback finds the fix again, but only the first gets through.
        assertNull(site.posts.poll(300, TimeUnit.MILLISECONDS))

        // Later runs ask for missing extras again, but show each dialog once.
        activity.gate.requestLocation()
        assertEquals(extras, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity)
        // Still two dialogs: neither is shown again.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun locationOffOpensSettingsAndGoesOnWhenBack() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is held but location is off, so the overlay stays after the page load.
        locations.setLocationEnabled(false)
        activity.afterPageLoad()
        assertEquals(View.VISIBLE, activity.gate.overlay.visibility)

        activity.findViewById<View>(0x7f09005f).performClick()
        // The settings check fails on the host (no Play services), off the main thread.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.loc_turn_on), ShadowToast.getTextOfLatestToast())

        locations.setLocationEnabled(true)
        // Resuming runs onResume, which clears settingsLaunched and asks again, reaching the extra
        // permissions.
        controller.pause().resume()
        assertFalse(activity.gate.settingsLaunched)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun staleFixWaitsForOneUpdate() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // An 11-minute-old fix is ignored, so no location yet.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5f, 11 * 60_000))
        activity.gate.useLastKnownLocation()
        assertNull(activity.lastLocation)

        // The next update (accuracy 20) is taken and its listener removed, so only one update is
        // awaited.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20f))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20.0, activity.lastLocation[2], 0.0)
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
    }

    @Test
    fun sendLocationPostsOnlyWithAFix() {
        activity.csrf = "a b&c"
        // Without a fix nothing is posted; the second call shows csrf form-encoded, space as + and
        // & as %26.
        MainActivity.sendLocation(activity)
        activity.lastLocation = doubleArrayOf(1.5, 2.0, 3.0)
        MainActivity.sendLocation(activity)
        assertEquals("lat=1.5&lng=2.0&acc=3.0&csrf=a+b%26c", site.nextPost().body)
    }

    @Test
    fun pushTokenIsPostedAndPageFinishStillSendsTheLocation() {
        activity.getSharedPreferences("bf", 0).edit().putString("csrf", "c9").commit()
        activity.lastLocation = doubleArrayOf(1.5, 2.0, 3.0)
        // The finished page sends the held fix and loads csrf c9 from prefs, which the token post
        // then carries.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, site.home)
        assertEquals("/courier/api/location.php", site.nextPost().path)

        // A successful token task posts token and csrf, with the token's space encoded as +.
        TaskListener(TaskResultHandler(0, activity), 0).onSuccess("tok 1")
        val post = site.nextPost()
        assertEquals("/courier/api/token.php", post.path)
        assertEquals("token=tok+1&csrf=c9", post.body)
    }
}

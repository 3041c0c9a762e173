/*
 * Drives MainActivity's WebView clients and back handling directly through the Robolectric WebView
 * shadow, then checks what the activity shows, loads or starts. JUnit makes a new instance for
 * each test, so each test gets a freshly set up activity with home already loaded.
 */
package ir.bidarfood.app

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import policy.UrlPolicy

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.web)
    private val client = web.webViewClient
    private val home = UrlPolicy.home

    @Test
    fun pageStartAndFinish() {
        // A page start shows the progress bar and records the URL as current.
        client.onPageStarted(activity.web, home + "orders", null)
        assertEquals(View.VISIBLE, activity.progress.visibility)
        assertEquals(home + "orders", activity.currentUrl)
        web.webChromeClient.onProgressChanged(activity.web, 40)
        assertEquals(40, activity.progress.progress)

        // The csrf value is read from the bf preferences when a page finishes, so it must be
        // written first.
        activity.getSharedPreferences("bf", 0).edit().putString("csrf", "c1").commit()
        client.onPageFinished(activity.web, home + "orders")
        assertEquals(View.GONE, activity.progress.visibility)
        assertEquals("c1", activity.csrf)
        // No location permission yet: the gate shows.
        assertEquals(View.VISIBLE, activity.gate.overlay.visibility)
        // Finishing a site page leaves the history alone.
        assertFalse(web.wasClearHistoryCalled())

        // Finishing on the offline asset page clears the history, whatever follows the '#'.
        client.onPageFinished(activity.web, "file:///android_asset/offline.html#x")
        assertTrue(web.wasClearHistoryCalled())
    }

    @Test
    fun mainFrameErrorShowsOfflinePage() {
        val url = home + "orders?id=1"
        // An error on a subresource, not the main frame, does not switch pages.
        client.onReceivedError(activity.web, request(home + "logo.png", false), netError)
        // From API 23 the string overload leaves errors to the request one.
        client.onReceivedError(activity.web, -2, "offline", url)
        // This is still the home loaded at start: neither error above loaded anything.
        assertEquals(home, web.lastLoadedUrl)

        client.onReceivedError(activity.web, request(url), netError)
        // The failed URL follows the '#', Uri-encoded: 'orders?id=1' goes in as 'orders%3Fid%3D1'.
        assertEquals("file:///android_asset/offline.html#" + Uri.encode(url), web.lastLoadedUrl)
        // open throws if the asset is absent, so this checks that offline.html ships with the app.
        activity.assets.open("offline.html").close()
    }

    @Test
    fun linksRouteBySite() {
        // URLs on the site are not overridden through either overload, so the WebView loads them
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(home + "orders")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, home + "orders"))

        // Links to other sites are overridden and opened in an ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://maps.example/?q=1")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/?q=1", started.dataString)

        // Nothing handles it: ignored.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so getting true here with nothing started means the client
        // handled that throw.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "tel:123"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backOnForcedGateSendsTaskBack() {
        // With the gate forced up, back sends the task to the background and the overlay stays.
        activity.gate.showOverlay()
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals(View.VISIBLE, activity.gate.overlay.visibility)
    }

    @Test
    fun backClosesUnpinnedPopupAndKeepsCallsAndOnlineInBackground() {
        activity.handleExternalCallSessionFromChat(home + "call.php")
        // Once unpinned, back closes the popup and drops it without leaving the app.
        activity.popupPinned = false
        activity.onBackPressed()
        assertFalse(activity.popupOpen)
        assertNull(activity.popup)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // Opened again without being unpinned here, the popup survives back and the task moves to
        // the background.
        activity.handleExternalCallSessionFromChat(home + "call.php")
        activity.onBackPressed()
        assertTrue(activity.popupOpen)
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh activity that is online also goes to the background on back instead of
        // finishing.
        other.online = true
        other.onBackPressed()
        assertTrue(shadowOf(other).isTaskMovedToBack)
        assertFalse(other.isFinishing)
    }

    @Test
    fun backWalksHistoryOffHomeThenExitsOnSecondPress() {
        activity.web.loadUrl(home + "orders")
        web.setCanGoBack(true)
        // While a custom view is set, back neither walks the history nor exits; it shows a toast.
        activity.customView = View(activity)
        activity.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        assertEquals(activity.getString(0x7f0f006a), ShadowToast.getTextOfLatestToast())

        activity.customView = null
        // Off home with history available, back goes back one page.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        // Home without its trailing slash still counts as home, so back does not walk the history
        // there.
        activity.web.loadUrl(home.removeSuffix("/"))
        // A previous press 2500 ms ago is too old to count, so this press only arms the exit and
        // the immediate next one finishes.
        activity.lastBackPress = System.currentTimeMillis() - 2500
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

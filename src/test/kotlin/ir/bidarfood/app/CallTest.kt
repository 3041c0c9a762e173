/*
 * Robolectric tests of the call popup and the main chrome client. They cover who may open a call,
 * how the popup records its page and routes links, how geolocation, microphone and camera prompts
 * are answered, and how each file chooser callback is answered. ShadowFileChooserParams replaces
 * FileChooserParams.parseResult, which needs a WebView provider the host lacks.
 */
package ir.bidarfood.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.courier.CourierBridge
import app.courier.WebViewHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import policy.UrlPolicy

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.web).getJavascriptInterface("Android") as CourierBridge
    private val chrome = shadowOf(activity.web).webChromeClient
    private val home = UrlPolicy.home

    init {
        activity.currentUrl = home
    }

    @Test
    fun openCallShowsThePopupAndMinimizeAndCloseEndIt() {
        // Three refusals: a target off the site, a site page that isn't call.php, and a caller
        // page off the site; none creates the popup.
        bridge.openCall("https://other.example/courier/call.php")
        bridge.openCall(home + "chat.php")
        activity.currentUrl = "https://other.example/"
        bridge.openCall(home + "call.php")
        assertNull(activity.popup)

        activity.currentUrl = home
        bridge.openCall(home + "call.php?id=7")
        val popup = shadowOf(activity.popup)
        assertEquals(home + "call.php?id=7", popup.lastLoadedUrl)
        assertTrue(activity.popupOpen && activity.popupPinned)
        // The popup gets WebViewHandler mode 1 and a bridge that isn't the primary one.
        assertEquals(1, (popup.webViewClient as WebViewHandler).mode)
        val popupBridge = popup.getJavascriptInterface("Android") as CourierBridge
        assertFalse(popupBridge.exposeToPrimary)

        // Starting the call page in the popup gives its bridge a site page to check before
        // minimize and close.
        popup.webViewClient.onPageStarted(activity.popup, home + "call.php?id=7", null)
        popupBridge.minimizeCall()
        assertEquals(View.GONE, activity.popup.visibility)
        // Minimizing only hides the view; popupOpen stays true.
        assertTrue(activity.popupOpen)
        popupBridge.closeCall()
        assertNull(activity.popup)
        assertFalse(activity.popupOpen || activity.popupPinned)
        assertNull(activity.popupUrl)
    }

    @Test
    fun popupRecordsItsPageAndRoutesLinks() {
        activity.handleExternalCallSessionFromChat(home + "call.php")
        val client = shadowOf(activity.popup).webViewClient
        // The finished page is stored with its fragment, and another site page loads in the popup
        // itself (false).
        client.onPageFinished(activity.popup, home + "call.php#end")
        assertEquals(home + "call.php#end", activity.popupUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.popup, request(home + "call.php?id=2")))

        // A link off the site opens in another app and leaves the call open.
        assertTrue(client.shouldOverrideUrlLoading(activity.popup, request("https://maps.example/")))
        assertEquals("https://maps.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.popupOpen)

        // A site page that isn't a call moves to the main WebView and closes the popup.
        assertTrue(client.shouldOverrideUrlLoading(activity.popup, request(home + "orders")))
        assertEquals(home + "orders", shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.popupOpen)
    }

    @Test
    fun geolocationPromptWaitsForThePermission() {
        val answers = ArrayList<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        // The prompt is parked in geoOrigin and geoCallback, and nothing is answered before the
        // permission result.
        chrome.onGeolocationPermissionsShowPrompt(home, callback)
        assertEquals(home, activity.geoOrigin)
        assertTrue(answers.isEmpty())

        // Granting only coarse location is enough: allow true, retain false, and the callback is
        // cleared.
        answerPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf("$home true false"), answers)
        assertNull(activity.geoCallback)

        // Once permission is held, a later prompt is answered at once, even for another origin.
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback)
        assertEquals("https://b.example true false", answers.last())
    }

    @Test
    fun microphoneAndCameraOnlyForTheSite() {
        val answers = ArrayList<String>()
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant ${resources.toList()}" }
            override fun deny() { answers += "deny" }
        })
        // home cut before /courier is the site's origin, granted the audio resource it asked for;
        // another host is denied.
        ask(home.substringBefore("/courier"))
        ask("https://other.example")
        assertEquals(listOf("grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]", "deny"), answers)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserAnswersEachCallbackOnce() {
        val answers = ArrayList<Any?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val first = ValueCallback<Array<Uri>?> { answers += "first ${it?.toList()}" }
        val second = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        // A second chooser while the first waits answers the first with null and takes its place.
        assertTrue(chrome.onShowFileChooser(activity.web, first, params))
        assertTrue(chrome.onShowFileChooser(activity.web, second, params))
        assertEquals(listOf("first null"), answers)

        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, launched.action)
        assertSame(Intent.ACTION_GET_CONTENT, launched.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val photo = Uri.parse("content://photos/1")
        // The result reaches only the second callback, and fileCallback is cleared.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), answers.last())
        assertNull(activity.fileCallback)

        // With activities checked and nothing resolving the chooser, the request returns false and
        // keeps no callback.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(activity.web, second, params))
        assertNull(activity.fileCallback)
    }
}

/** The host has no WebView provider, which parseResult asks: the result's single Uri, when OK. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

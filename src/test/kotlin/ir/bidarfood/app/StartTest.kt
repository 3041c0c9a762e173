/*
 * Checks that a freshly set up MainActivity loads UrlPolicy.home and exposes a CourierBridge to
 * page scripts under the name Android.
 */
package ir.bidarfood.app

import app.courier.CourierBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.UrlPolicy

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensHomeWithBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.web)
        assertEquals(UrlPolicy.home, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is CourierBridge)
    }
}

/*
 * Runs the app's update flow against a LocalSite that serves a real packed APK. A link to
 * app.apk?code=N on the site opens a progress dialog and downloads into cacheDir/update. The flow
 * then either hands the file to the installer or falls back to opening the link in a browser. The
 * site must exist before the activity so that home points at it when the activity starts, and it
 * is closed after each test to restore home.
 */
package ir.bidarfood.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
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
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val site = LocalSite()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val updates = File(activity.cacheDir, "update")

    /** This app's package at version code 114, as aapt packed it for the build. */
    private val apk = File("target/resources.ap_").readBytes()

    @After
    fun close() = site.close()

    /**
     * Returns the dialog the client shows when it takes over the update link.
     */
    private fun openLink(code: Int): AlertDialog {
        val link = site.home + "app.apk?code=$code"
        assertTrue(shadowOf(activity.web).webViewClient.shouldOverrideUrlLoading(activity.web, request(link)))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun downloadedUpdateGoesToTheInstaller() {
        site.files["/courier/app.apk"] = 200 to apk
        updates.mkdirs()
        // An older download that must be gone afterwards.
        File(updates, "courier-100.apk").writeText("old")
        val dialog = openLink(114)
        assertTrue(dialog.isShowing)
        idleUntil { !dialog.isShowing }

        // Files are named by version code, and only the new one is left.
        val file = File(updates, "courier-114.apk")
        assertEquals(listOf(file), updates.listFiles()!!.toList())
        val bar = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ProgressBar
        assertEquals(100, bar.progress)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file is shared through the app's content provider, with read permission granted to
        // the installer.
        assertEquals("content://ir.bidarfood.app.files/update/courier-114.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cancelStopsAndRemovesTheDownload() {
        site.files["/courier/app.apk"] = 200 to apk
        // The latch keeps the server from answering until after the cancel.
        site.hold = CountDownLatch(1)
        val dialog = openLink(114)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        site.hold.countDown()
        // Gives the download thread time to see the answer and clean up before the check.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(updates.listFiles()!!.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedChecksFallBackToTheBrowser() {
        // Two failures: a 404, and a 200 whose APK (code 114) does not match the requested code
        // 115.
        for ((code, answer) in listOf(114 to (404 to apk), 115 to (200 to apk))) {
            site.files["/courier/app.apk"] = answer
            val dialog = openLink(code)
            idleUntil { !dialog.isShowing }
            // In either case the link itself is opened and no file is kept.
            assertEquals(site.home + "app.apk?code=$code", shadowOf(activity).nextStartedActivity.dataString)
            assertFalse(File(updates, "courier-$code.apk").exists())
        }
    }
}

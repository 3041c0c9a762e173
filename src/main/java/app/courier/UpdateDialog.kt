/*
 * Drives an in-app update. show builds a dialog that can't be dismissed by back or outside taps,
 * holding a horizontal progress bar scaled 0 to 100. It then starts ApkDownloader on a new thread
 * with itself, the bar and a UrlOpener for the APK address. The downloader reports through
 * onReady, onError or onFallback, and each of these dismisses the dialog first; onReady then opens
 * the file with the package installer.
 */
package app.courier

import android.content.Intent
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import ir.bidarfood.app.MainActivity
import ir.bidarfood.app.R
import java.io.File

/**
 * Shows the update download with its progress, and hands the downloaded APK to the package
 * installer.
 */
class UpdateDialog(val activity: MainActivity) {
    /** Set by the cancel button; ApkDownloader stops at its next buffer. */
    @Volatile
    var cancelled = false
    /**
     * Null until show runs, which is why every callback reaches it with ?.
     */
    var dialog: AlertDialog? = null

    fun show(versionCode: Int, apkUrl: String) {
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setView(bar)
            .setCancelable(false)
            .setNegativeButton(R.string.update_cancel) { _, _ -> cancelled = true }
            .show()
        @Suppress("UNCHECKED_CAST")
        Thread(ApkDownloader(this, versionCode, apkUrl, bar, UrlOpener(activity, 0, apkUrl) as () -> Unit)).start()
    }

    fun onReady(file: File) {
        dialog?.dismiss()
        // The authority is the package name plus .files and must match the app's declared
        // FileProvider; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun onError() {
        dialog?.dismiss()
    }

    fun onFallback(fallback: () -> Unit) {
        dialog?.dismiss()
        fallback()
    }
}

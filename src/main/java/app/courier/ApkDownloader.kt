/*
 * Downloads an APK into the app cache on a background thread, verifies it, and hands the result
 * back to the dialog on the UI thread. run() first clears the update folder. It then streams the
 * HTTP body in 32 KB chunks, checking the dialog's cancelled flag and posting percent progress as
 * it goes. Once the stream ends, it checks the byte count, package name and version code. A
 * verified file goes to onReady; a cancel deletes the partial file and goes to onError; any other
 * failure deletes it and passes fallback to onFallback.
 */
package app.courier

import android.os.Build
import android.widget.ProgressBar
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the update APK into the cache, checks its size, package name and
 * version code, and reports the outcome to [owner] on the UI thread.
 */
class ApkDownloader(
    val owner: UpdateDialog,
    val versionCode: Int,
    val apkUrl: String,
    val progressBar: ProgressBar,
    val fallback: () -> Unit,
) : Runnable {
    override fun run() {
        var out: File? = null
        var conn: HttpURLConnection? = null
        try {
            val dir = File(owner.activity.cacheDir, "update").apply { mkdirs() }
            // Deletes any earlier download, so the folder keeps only the file for this version
            // code.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, "courier-$versionCode.apk").also { out = it }

            conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 20000
            }
            if (conn.responseCode != 200) throw IllegalStateException("http ${conn.responseCode}")
            // This is -1 when the server sends no length; then no progress is posted and the size
            // check below is skipped.
            val total = conn.contentLengthLong
            var written = 0L
            conn.inputStream.use { input ->
                FileOutputStream(file).use { o ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        // Checked before each read, so a cancel takes effect within one 32 KB
                        // chunk.
                        if (owner.cancelled) throw InterruptedException() // cancel.
                        val n = input.read(buf); if (n < 0) break
                        o.write(buf, 0, n); written += n
                        if (total > 0) {
                            // Computed in Long before narrowing, so large files don't overflow;
                            // 16384 of 65536 bytes gives 25.
                            val pct = (written * 100 / total).toInt()
                            owner.activity.runOnUiThread { progressBar.progress = pct }
                        }
                    }
                }
            }
            // Reject a truncated download.
            if (total > 0 && written != total) throw IllegalStateException("size")
            val info = owner.activity.packageManager.getPackageArchiveInfo(file.path, 0)
                ?: throw IllegalStateException("bad apk")
            val gotCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
            // The archive must carry this app's package name and a version code no lower than the
            // requested one.
            if (info.packageName != owner.activity.packageName || gotCode < versionCode)
                throw IllegalStateException("mismatch")

            owner.activity.runOnUiThread { owner.onReady(file) }
        } catch (ce: InterruptedException) {
            out?.delete()
            owner.activity.runOnUiThread { owner.onError() }
        } catch (e: Exception) {
            out?.delete()
            owner.activity.runOnUiThread { owner.onFallback(fallback) }
        } finally {
            // Every path, a failed or cancelled download too, releases the connection.
            conn?.disconnect()
        }
    }
}

/*
 * Test helpers that let the app talk to a local HTTP server while the tests drive the Robolectric
 * main looper. LocalSite points UrlPolicy.home at its server while it is open and must be closed
 * to restore the previous home. nextPost and other waits run the main looper through idleUntil, so
 * work that background threads post to it actually runs. answerPermissions, request and netError
 * fake the system's permission result and the WebView's inputs.
 */
package ir.bidarfood.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import policy.UrlPolicy
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * The courier site on this machine for a test: UrlPolicy.home points here until close. Records
 * each POST and answers each path from [files] (status and body), after [hold] opens.
 */
class LocalSite : AutoCloseable {
    class Post(val path: String, val body: String, val cookie: String?)

    val posts = LinkedBlockingQueue<Post>()
    val files = HashMap<String, Pair<Int, ByteArray>>()
    var hold = CountDownLatch(0)
    /**
     * Port 0 lets the system pick a free port, which home then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val home = "http://127.0.0.1:${server.address.port}/courier/"
    /**
     * Initializers run in order before init, so this captures the home in force before init
     * replaces it.
     */
    private val before = UrlPolicy.home

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // The POST is recorded before hold is awaited, so a test can see it while the answer
            // is still held back.
            if (ex.requestMethod == "POST") posts.add(Post(ex.requestURI.path, String(body), ex.requestHeaders.getFirst("Cookie")))
            // Paths without an entry answer 200 with an empty body.
            val (status, bytes) = files[ex.requestURI.path] ?: (200 to ByteArray(0))
            hold.await()
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        UrlPolicy.home = home
    }

    /** Waits for the next POST, running what other threads post to the main looper meanwhile. */
    fun nextPost(): Post {
        idleUntil { posts.isNotEmpty() }
        return posts.poll()
    }

    override fun close() {
        UrlPolicy.home = before
        server.stop(0)
    }
}

/** Answers the activity's pending permission request as the system's dialog would. */
fun answerPermissions(activity: Activity, vararg granted: String) {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(activity.application).grantPermissions(*granted)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (names[it] in granted) 0 else -1 }))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [done], for work that other threads post to it. */
fun idleUntil(done: () -> Boolean) {
    // Gives up after ten seconds.
    val end = System.nanoTime() + 10_000_000_000
    while (!done()) {
        if (System.nanoTime() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeping lets other threads get their work onto the looper between idles.
        Thread.sleep(10)
    }
}

/**
 * A GET with a gesture, no headers and no redirect; mainFrame false makes it a subresource
 * request.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val netError = object : WebResourceError() {
    override fun getErrorCode() = -2
    override fun getDescription() = "offline"
}

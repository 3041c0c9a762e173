/*
 * Decides in one place which addresses belong to the site. isAllowed parses both sides and
 * requires equal scheme, host and port, ignoring path, query and fragment; null is never allowed.
 */
package policy

import android.net.Uri

/**
 * Which pages and links belong to the courier site: those with the scheme, host and port of
 * [home].
 */
object UrlPolicy {
    /** The courier home page. Everything that needs the home reads it here; a run may point it elsewhere. */
    @JvmField
    var home = "https://delivery.example/courier/"

    @JvmStatic
    fun isAllowed(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val site = Uri.parse(home)
        // Uri.getPort gives -1 when no port is written, so an explicit :443 differs from an
        // implied one.
        return uri.scheme == site.scheme && uri.host == site.host && uri.port == site.port
    }
}

/*
 * Runnable that settles a WebView permission prompt by its origin alone. UrlPolicy.isAllowed
 * compares scheme, host and port with the home page, and a match grants every resource the page
 * asked for.
 */
package app.courier;

import android.webkit.PermissionRequest;

import policy.UrlPolicy;

/** Mode 4 answers a page's PermissionRequest: granted for the courier site, denied for others. */
public final class IndexedTask implements Runnable {
    public final Object target;
    public final int mode;
    public final Object owner;

    public IndexedTask(Object target, int mode, Object owner) {
        this.target = target;
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // target must hold a PermissionRequest, or this cast throws ClassCastException.
        PermissionRequest request = (PermissionRequest) this.target;
        // An origin carries no path, so the bare origin of the site passes, as CallTest shows.
        if (UrlPolicy.isAllowed(request.getOrigin().toString())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}

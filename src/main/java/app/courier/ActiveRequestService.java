/*
 * Gives other code one static call for the online switch: it builds a ServiceAction in mode 0 and
 * runs it at once on the calling thread.
 */
package app.courier;

import ir.bidarfood.app.MainActivity;

public final class ActiveRequestService {
    private ActiveRequestService() {
    }

    /** Saves the page's csrf token and starts or stops OnlineService; call on the UI thread. */
    public static void setOnline(MainActivity activity, boolean online, String csrf) {
        new ServiceAction(activity, online, csrf, 0).run();
    }
}

/*
 * Fetches the platform notification service for a context, returned as Object so callers cast it
 * to the type they need.
 */
package app.courier;

import android.content.Context;

public final class ServiceLocator {
    private ServiceLocator() {
    }

    public static Object notificationManager(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

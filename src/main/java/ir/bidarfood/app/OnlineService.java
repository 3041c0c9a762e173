/*
 * Ties the online state to a foreground service. onCreate sets the static running flag and posts
 * an ongoing notification on a low-importance channel; onDestroy clears the flag. START_STICKY
 * asks the system to recreate the service after it is killed, and binding is refused. BridgeTest
 * shows a second online switch starting nothing while running is true.
 */
package ir.bidarfood.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Keeps the app in the foreground, with its notification, while the courier is online. */
public class OnlineService extends Service {
    public static volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Notification channels exist only from API 26, so older devices post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("online", getString(R.string.online_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, "online")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.online_title))
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

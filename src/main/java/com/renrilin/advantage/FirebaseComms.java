/*
 * Foreground service that shows incoming messages as notifications. onCreate publishes the running
 * instance and, from Android O, starts in the foreground. onStartCommand turns an intent carrying
 * notificationMessage into a notification through ActivityMain once enabled is set. Other code
 * reaches the service through getInstance to call setEnabled, which stays false until called, and
 * uses the static log to write lines to logcat.
 */
package com.renrilin.advantage;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renrilin.advantage.vams.R;

/**
 * Stand-in for the cloud messaging service (no cloud is reached). It runs as a foreground service
 * while the app wants messages, keeps the app's remote log lines (to the log), and shows a
 * message handed to it (extras "notificationTitle" and "notificationMessage", as a push message
 * would carry them) as a notification while messaging is enabled.
 */
public class FirebaseComms extends Service {

    private static final String TAG = "FirebaseComms";
    private static final int FOREGROUND_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so threads other than the main thread see
     * the current value.
     */
    private static volatile FirebaseComms instance;
    /**
     * Each shown message takes the next id (100, 101, 102 and so on), so a new notification does
     * not replace the previous one.
     */
    private static int messageId = 100;

    private volatile boolean enabled = false;

    /** The running service, or null. */
    public static FirebaseComms getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /** Messages are shown only once a system is in use. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // From Android O a started foreground service must call startForeground with a
        // notification on a channel; the channel id comes from resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this,
                    getString(R.string.notification_channel_id_firebase_cloud_messaging))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.shell_messages_active))
                    .build();
            startForeground(FOREGROUND_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and an intent without
        // the message extra shows nothing.
        if (intent != null && intent.hasExtra("notificationMessage")) {
            String title = intent.getStringExtra("notificationTitle");
            String message = intent.getStringExtra("notificationMessage");
            ActivityMain main = ActivityMain.getActivityOrNull(false);
            // All three conditions must hold, otherwise the message is only logged; a null title
            // is shown as empty text.
            if (enabled && main != null && message != null) {
                main.showNotification(TAG, messageId++, title == null ? "" : title, message);
            } else {
                log("message not shown: " + message);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is reached only through start
        // intents and getInstance.
        return null;
    }
}

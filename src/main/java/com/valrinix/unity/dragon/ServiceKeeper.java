/*
 * Keeps a separate foreground service alive with a minimal ongoing notification on the silent
 * channel under its own id, so it never replaces NOTIF_ID; it is started from
 * LiveActivityService.onTaskRemoved and asks to be restarted if killed.
 */
package com.valrinix.unity.dragon;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ServiceKeeper extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Notification keepNotif = new NotificationCompat.Builder(this, LiveActivityService.CHANNEL_ID_SILENT)
                .setSmallIcon(R.drawable.ic_app_small)
                .setContentTitle("Game widget active")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();

        // startForeground runs in onCreate, so the service enters the foreground as soon as it
        // exists.
        startForeground(9101, keepNotif);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Throwable ignore) { }
        super.onDestroy();
    }
}

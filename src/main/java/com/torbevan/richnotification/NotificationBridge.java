/*
 * Schedules rich notifications through WorkManager for a host activity and keeps the channels they
 * post to. Each Set method fills in a default channel name, makes sure that channel exists, packs
 * its arguments into a Data object under fixed keys, and enqueues a one-time or periodic request
 * for a worker class that reads those keys back and posts the notification. Every request is
 * tagged "rich_notif" plus the notification id, and CancelNotificationByID uses that tag to drop
 * pending work. The channel-id set is static, so every instance in the process shares it.
 */
package com.torbevan.richnotification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NotificationBridge {
    public static final String TAG = "NotificationBridge";

    /**
     * Channel ids this process has already created, through either createChannelIfNeeded or
     * CreateChannel. It starts empty on each process start, so a channel is built again after a
     * restart, and Android allows creating an existing channel id again.
     */
    private static Set<String> channels = new HashSet<String>();

    private Activity activity;

    public NotificationBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates a channel only the first time a name is seen in this process. The channelDescription
     * argument becomes the channel's visible name, and the description is built from the id. For
     * example, name "default" with title "Daily reward" gives id "default", name "Daily reward"
     * and description "default notifications". The light colour is fixed at green, and the
     * vibration pattern falls back to CreateChannel's default.
     */
    private void createChannelIfNeeded(String channelName, String channelDescription, boolean enableLights, boolean enableVibration) {
        if (channels.contains(channelName)) return;

        channels.add(channelName);
        CreateChannel(channelName, channelDescription, channelName + " notifications", NotificationManager.IMPORTANCE_DEFAULT, enableLights ? 1 : 0, "#00ff00", enableVibration ? 1 : 0, null);
    }

    /**
     * Removes every notification of this app currently on screen, but queued work can still post
     * later.
     */
    public void CancelAllDisplayedNotifications() {
        NotificationManagerCompat.from(this.activity.getApplicationContext()).cancelAll();
    }

    public void CancelAllScheduledNotifications() {
        // Cancels every WorkManager request of the app, not only the ones tagged here, so one-time
        // and periodic notifications both stop; shown notifications stay.
        WorkManager.getInstance(activity.getApplicationContext()).cancelAllWork();
    }

    /**
     * Clears one id on screen and in the queue: the notification with that id is dismissed, and
     * every request tagged with it, one-time or periodic, is cancelled. For id 7 the tag is
     * "rich_notif7". Tags match whole, so id 17's "rich_notif17" is untouched.
     */
    public void CancelNotificationByID(int id){
        NotificationManagerCompat.from(this.activity.getApplicationContext()).cancel(id);
        WorkManager.getInstance(activity.getApplicationContext()).cancelAllWorkByTag("rich_notif" + id);
    }

    /**
     * Importance is always IMPORTANCE_HIGH and the channel has no sound. Lights and vibration are
     * enabled only for the value 1. lightColor must be accepted by Color.parseColor, or it throws
     * IllegalArgumentException. A null vibrationPattern becomes {0, 250, 250, 250}: no delay, 250
     * ms on, 250 ms off, 250 ms on.
     */
    public void CreateChannel(String id, String name, String description, int sound, int lights, String lightColor, int vibration, long[] vibrationPattern) {
        // Recorded here as well, so createChannelIfNeeded won't rebuild a channel first made
        // directly through this method.
        channels.add(id);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.activity);

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.setDescription(description);
        channel.enableLights(lights == 1);
        channel.setLightColor(Color.parseColor(lightColor));
        if (vibrationPattern == null) {
            vibrationPattern = new long[]{0, 250, 250, 250};
        }
        channel.setVibrationPattern(vibrationPattern);
        channel.enableVibration(vibration == 1);

        channel.setBypassDnd(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns the string stored under "KEY_NOTIFICATION_DATA" in the activity's current intent, or
     * an empty string when that extra is absent. An extra of another type makes Bundle.getString
     * return null.
     */
    public synchronized String GetNotificationDataFromActivityIntent() {
        Intent i = this.activity.getIntent();
        if(i.hasExtra("KEY_NOTIFICATION_DATA")){
            Bundle extras = i.getExtras();
            String notificationData = extras.getString("KEY_NOTIFICATION_DATA");

            return notificationData;
        } else {
            return "";
        }
    }

    public boolean IsNightMode() {
        Configuration configuration = this.activity.getResources().getConfiguration();

        // uiMode also carries UI type bits, so the mask keeps only the night bits. Of those, only
        // UI_MODE_NIGHT_YES gives true.
        int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
            default:
                return false;
        }
    }

    /**
     * Posts one notification with the big layout after triggerAfterMilliseconds. The Data keys
     * must match what ScheduleBigNotificationWorker reads. That worker needs textColorHex to be
     * non-null and bgColor to parse as a colour. vibrate and useLight only matter on the call that
     * creates the channel.
     */
    public void SetBigNotification(int id, long triggerAfterMilliseconds, String title, String message, int vibrate, int useLight, String bigImgName, String smallImgName, String appIconName, String textColorHex, String channelName, String bgColor) {
        if (channelName == null) {
            channelName = "default";
        }
        // The title becomes the channel's visible name, but only on the first call in the process
        // that uses this channel name.
        createChannelIfNeeded(channelName, title, useLight == 1, vibrate == 1);

        Data data = new Data.Builder()
                .putInt("NOTIF_ID", id)
                .putString("NOTIF_TITLE", title)
                .putString("NOTIF_MESSAGE", message)
                .putString("NOTIF_CHANNEL", channelName)
                .putString("NOTIF_BIG_IMG", bigImgName)
                .putString("NOTIF_SMALL_IMG", smallImgName)
                .putString("APP_ICON", appIconName)
                .putString("NOTIF_TXT_CLR", textColorHex)
                .putString("NOTIF_ACCEBT_CLR", bgColor)
                .build();

        // No unique work name is used, so a second call with the same id queues another request
        // under the same tag rather than replacing the first.
        OneTimeWorkRequest notifWorkRequest = new OneTimeWorkRequest.Builder(ScheduleBigNotificationWorker.class)
                .setInitialDelay(triggerAfterMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("rich_notif" + id)
                .build();
        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(notifWorkRequest);
    }

    /**
     * Like SetBigNotification, but it repeats every interval milliseconds after the first delay
     * with the same data and id, so each run replaces the previous notification. WorkManager
     * raises intervals below its 15-minute minimum to that minimum.
     */
    public void SetBigPeriodicNotification(int id, long triggerAfterMilliseconds, long interval, String title, String message, int vibrate, int useLight, String bigImgName, String smallImgName, String appIconName, String textColorHex, String channelName, String bgColor) {
        if (channelName == null) {
            channelName = "default";
        }
        createChannelIfNeeded(channelName, title, useLight == 1, vibrate == 1);

        Data data = new Data.Builder()
                .putInt("NOTIF_ID", id)
                .putString("NOTIF_TITLE", title)
                .putString("NOTIF_MESSAGE", message)
                .putString("NOTIF_CHANNEL", channelName)
                .putString("NOTIF_BIG_IMG", bigImgName)
                .putString("NOTIF_SMALL_IMG", smallImgName)
                .putString("APP_ICON", appIconName)
                .putString("NOTIF_TXT_CLR", textColorHex)
                .putString("NOTIF_ACCEBT_CLR", bgColor)
                .build();

        PeriodicWorkRequest notifWorkRequest = new PeriodicWorkRequest.Builder(ScheduleBigNotificationWorker.class, interval, TimeUnit.MILLISECONDS)
                .setInitialDelay(triggerAfterMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("rich_notif" + id)
                .build();
        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(notifWorkRequest);
    }

    /**
     * Same inputs and requirements as SetBigNotification, but OneTimeScheduleWorker posts it with
     * the compact layout.
     */
    public void SetNotification(int id, long triggerAfterMilliseconds, String title, String message, int vibrate, int useLight, String bigImgName, String smallImgName, String appIconName, String textColorHex, String channelName, String bgColor) {
        if (channelName == null) {
            channelName = "default";
        }
        createChannelIfNeeded(channelName, title, useLight == 1, vibrate == 1);
        Log.d(TAG, "SetNotification() id=" + id + "; delayMs=" + triggerAfterMilliseconds + "; title=" + title + "; message=" + message);

        Data data = new Data.Builder()
                .putInt("NOTIF_ID", id)
                .putString("NOTIF_TITLE", title)
                .putString("NOTIF_MESSAGE", message)
                .putString("NOTIF_CHANNEL", channelName)
                .putString("NOTIF_BIG_IMG", bigImgName)
                .putString("NOTIF_SMALL_IMG", smallImgName)
                .putString("APP_ICON", appIconName)
                .putString("NOTIF_TXT_CLR", textColorHex)
                .putString("NOTIF_ACCEBT_CLR", bgColor)
                .build();

        OneTimeWorkRequest notifWorkRequest = new OneTimeWorkRequest.Builder(OneTimeScheduleWorker.class)
                .setInitialDelay(triggerAfterMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("rich_notif" + id)
                .build();
        Log.d(TAG, "SetNotification() WorkManager.getInstance(activity.getApplicationContext()).enqueue(notifWorkRequest);");

        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(notifWorkRequest);
    }

    /**
     * Its data carries separate title, message and button colours, plus the button image, button
     * text, background resource name and additionalData. It omits the APP_ICON and
     * NOTIF_ACCEBT_CLR keys, and channelName comes last in the signature.
     */
    public void SetNotificationWithButtonAndBackground(int id, long triggerAfterMilliseconds, String title, String message, int vibrate, int useLight, String bigImgName, String smallImgName, String messageTextColorHex, String titleTextColorHex, String btnTextColorHex, String btnImgName, String btnTxt, String bgResName, String additionalData, String channelName) {
        if (channelName == null) {
            channelName = "default";
        }

        createChannelIfNeeded(channelName, title, useLight == 1, vibrate == 1);

        Log.d(TAG, "SetNotificationWithButtonAndBackground() id=" + id + "; delayMs=" + triggerAfterMilliseconds + "; title=" + title + "; message=" + message);

        Data data = new Data.Builder()
                .putInt("NOTIF_ID", id)
                .putString("NOTIF_TITLE", title)
                .putString("NOTIF_MESSAGE", message)
                .putString("NOTIF_CHANNEL", channelName)
                .putString("NOTIF_BIG_IMG", bigImgName)
                .putString("NOTIF_SMALL_IMG", smallImgName)
                .putString("NOTIF_ADDITIONAL_DATA", additionalData)
                .putString("NOTIF_MESSAGE_TXT_CLR", messageTextColorHex)
                .putString("NOTIF_TITLE_TXT_CLR", titleTextColorHex)
                .putString("NOTIF_BTN_TXT_CLR", btnTextColorHex)
                .putString("NOTIF_BUTTON_IMG", btnImgName)
                .putString("NOTIF_BTN_TXT", btnTxt)
                .putString("NOTIF_BG_RES", bgResName)
                .build();

        OneTimeWorkRequest notifWorkRequest = new OneTimeWorkRequest.Builder(ScheduleSystemNotificationWorker.class)
                .setInitialDelay(triggerAfterMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("rich_notif" + id)
                .build();
        Log.d(TAG, "SetNotification() WorkManager.getInstance(activity.getApplicationContext()).enqueue(notifWorkRequest);");

        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(notifWorkRequest);
    }

    /**
     * Periodic form of SetNotification, with the same 15-minute floor on interval.
     */
    public void SetPeriodicNotification(int id, long triggerAfterMilliseconds, long interval, String title, String message, int vibrate, int useLight, String bigImgName, String smallImgName, String appIconName, String textColorHex, String channelName, String bgColor) {
        if (channelName == null) {
            channelName = "default";
        }
        createChannelIfNeeded(channelName, title, useLight == 1, vibrate == 1);

        Data data = new Data.Builder()
                .putInt("NOTIF_ID", id)
                .putString("NOTIF_TITLE", title)
                .putString("NOTIF_MESSAGE", message)
                .putString("NOTIF_CHANNEL", channelName)
                .putString("NOTIF_BIG_IMG", bigImgName)
                .putString("NOTIF_SMALL_IMG", smallImgName)
                .putString("APP_ICON", appIconName)
                .putString("NOTIF_TXT_CLR", textColorHex)
                .putString("NOTIF_ACCEBT_CLR", bgColor)
                .build();

        PeriodicWorkRequest notifWorkRequest = new PeriodicWorkRequest.Builder(OneTimeScheduleWorker.class, interval, TimeUnit.MILLISECONDS)
                .setInitialDelay(triggerAfterMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("rich_notif" + id)
                .build();
        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(notifWorkRequest);
    }
}

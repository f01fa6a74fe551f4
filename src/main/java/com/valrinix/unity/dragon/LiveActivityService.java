/*
 * Runs a foreground service keeping one custom notification under NOTIF_ID in step with commands
 * sent as intents. INIT caches the extras and posts a blank placeholder; UPDATE caches, posts the
 * silent version and polls on bgHandler until the app process is neither foreground nor visible,
 * then reposts on the visible channel and starts a per-second countdown on progressHandler. CLEAR
 * stops both loops and removes the notification, and BUTTON_CLICKED relaunches the app with an
 * "iconType|elapsedSeconds" extra. The cached text, icon, progress and update-time fields feed
 * every builder, and isVisible records whether startForeground has already run.
 */
package com.valrinix.unity.dragon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.util.List;

public class LiveActivityService extends Service {
    /**
     * Action strings dispatched in onStartCommand; ACTION_CLEAR is also the notification's delete
     * intent, so a user dismissal arrives as a clear command.
     */
    public static final String ACTION_INIT = "com.valrinix.unity.dragon.INIT_WIDGET";
    public static final String ACTION_UPDATE = "com.valrinix.unity.dragon.UPDATE_WIDGET";
    public static final String ACTION_CLEAR = "com.valrinix.unity.dragon.CLEAR_WIDGET";
    public static final String ACTION_BUTTON_CLICKED = "com.valrinix.unity.dragon.BUTTON_CLICKED";

    /**
     * One id for startForeground, notify and cancel, so each post replaces the same notification.
     */
    public static final int NOTIF_ID = 9001;
    /**
     * Low-importance secret channel for the in-app state, high-importance public channel once the
     * app is backgrounded; ServiceKeeper posts on the silent one too.
     */
    public static final String CHANNEL_ID_SILENT = "widget_channel_silent";
    public static final String CHANNEL_ID_VISIBLE = "widget_channel_visible";

    private NotificationManager nm;
    private UnityActivityWatcher watcher;

    /**
     * True after startForeground has run with NOTIF_ID; showNotification uses it to choose between
     * startForeground and a plain notify, and clear, timeout and task removal reset it.
     */
    private boolean isVisible = false;
    /**
     * progressValue is a 0–1 fraction drawn as 10–100 on the bar; progressTime is the countdown
     * length in seconds, and zero or less disables the countdown.
     */
    private float progressValue = 0f;
    private float progressTime = 0f;
    private String lastText = "";
    private String lastButtonText = "";
    /**
     * Epoch milliseconds of the last cached update, persisted in progress_prefs and reloaded on
     * every non-null command so elapsed seconds survive a service restart.
     */
    private long lastUpdateTime = 0;
    private int lastIconType = 1;

    /**
     * Volatile because the polling runnable reads it on bgThread while commands write it on the
     * main thread; false makes the poll stop at its next run, and a pending poll loop is marked by
     * waitingForRealBackground so a second UPDATE starts no other.
     */
    private volatile boolean allowBackgroundReaction = true;
    private boolean waitingForRealBackground = false;

    private boolean hasData = false;

    /**
     * Both threads start in onCreate and are quit in onDestroy; bgHandler runs the background
     * poll, progressHandler the countdown.
     */
    private HandlerThread bgThread, progressThread;
    private Handler bgHandler, progressHandler;
    private Runnable bgCheckRunnable, progressRunnable;

    private Notification buildMainNotification(boolean clearable) {
        return buildMainNotification(clearable, progressValue, false);
    }

    private Notification buildMainNotification(boolean clearable, float progress) {
        return buildMainNotification(clearable, progress, false);
    }

    /**
     * recentlyInBg switches channel, lockscreen visibility, priority and silence together: true
     * gives the visible channel, public, high and audible; false gives silent, secret, low and
     * silent.
     */
    private Notification buildMainNotification(boolean clearable, float progress, boolean recentlyInBg) {
        String channelId = recentlyInBg ? CHANNEL_ID_VISIBLE : CHANNEL_ID_SILENT;

        RemoteViews custom = new RemoteViews(getPackageName(), getLayoutRes());
        fillNotificationViews(custom, progress);

        Intent launchIntent = createLaunchIntent();
        // Request code 2 here and 3 for the delete intent keep the two PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras so each rebuild carries the current
        // elapsed-time string.
        PendingIntent pi = PendingIntent.getActivity(this, 2, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        custom.setOnClickPendingIntent(R.id.btn_action, pi);

        Intent delIntent = new Intent(this, LiveActivityService.class);
        delIntent.setAction(ACTION_CLEAR);
        PendingIntent delPI = PendingIntent.getService(this, 3, delIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setVisibility(recentlyInBg ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(recentlyInBg ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_app_small)
                .setCustomContentView(custom)
                .setDeleteIntent(delPI)
                .setContentIntent(pi)
                .setOngoing(!clearable)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        builder.setDefaults(0);
        builder.setSilent(!recentlyInBg);

        // Setup style of notification relatively of current phone & android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15 (and upper versions)
            // The decorated style wraps the custom view in the system header; a null style shows
            // the raw custom view.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 & 13 & 14
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            else
                builder.setStyle(null);
        } else  // Below android 12
            builder.setStyle(null);

        // On Android 14+ the foreground notification shows immediately; on 12 and 13 the system
        // may defer it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED);

        Notification notification = builder.build();
        // Flags are also set on the built object so a non-clearable notification stays ongoing and
        // cannot be swiped away.
        if (!clearable) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }

    /**
     * Missing string extras become null, which fillNotificationViews draws as a blank; missing
     * numbers fall back to icon 1 and zero progress and time. The time is written asynchronously
     * with apply.
     */
    private void cacheData(Intent intent) {
        lastText = intent.getStringExtra("extra_text");
        lastButtonText = intent.getStringExtra("extra_button_text");
        lastIconType = intent.getIntExtra("extra_icon_type", 1);
        progressValue = intent.getFloatExtra("extra_progress_value", 0f);
        progressTime = intent.getFloatExtra("extra_progress_time", 0f);
        lastUpdateTime = System.currentTimeMillis();

        SharedPreferences prefs = getSharedPreferences("progress_prefs", MODE_PRIVATE);
        prefs.edit().putLong("last_update_time", lastUpdateTime).apply();

        hasData = true;
    }

    /**
     * Polling and countdown are stopped first so neither can repost after the cancel; a blank
     * placeholder briefly takes the foreground, stopForeground(true) removes it and cancel removes
     * any copy posted through notify. Any Throwable is swallowed, leaving isVisible as it was.
     */
    private void clearNotification() {
        try {
            stopBackgroundCheck();
            allowBackgroundReaction = false;
            
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
            
            startForeground(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID_SILENT)
                    .setSmallIcon(R.drawable.ic_app_small)
                    .setContentTitle(" ").setContentText(" ")
                    .build());
            stopForeground(true);
            nm.cancel(NOTIF_ID);
            isVisible = false;
        } catch (Throwable ignore) { }
    }

    private Intent createLaunchIntent() {
        // Falls back to an explicit activity class when the package has no launcher intent.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i == null) {
            i = new Intent();
            i.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        }

        // Clear-top and single-top bring an existing activity instance forward instead of stacking
        // a new one; NEW_TASK lets it start outside an activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("notif_action_data", generateUnityArg(lastIconType));
        i.putExtra("extra_icon_type", lastIconType);
        return i;
    }

    private void createNotificationChannels() {
        final NotificationChannel channelLow = new NotificationChannel(CHANNEL_ID_SILENT, "Live Activity Silent", NotificationManager.IMPORTANCE_LOW);
        channelLow.setDescription("Silent Live Activity notifications");
        channelLow.setSound(null, null);
        channelLow.enableVibration(false);
        channelLow.enableLights(false);
        channelLow.setShowBadge(false);
        channelLow.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        final NotificationChannel channelHigh = new NotificationChannel(CHANNEL_ID_VISIBLE, "Live Activity Visible", NotificationManager.IMPORTANCE_HIGH);
        channelHigh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channelHigh.setDescription("Visible Live Activity notifications");
        channelHigh.setSound(null, null);
        channelHigh.enableVibration(false);
        channelHigh.enableLights(false);
        channelHigh.setShowBadge(false);
        channelHigh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            channelHigh.setAllowBubbles(false);

        nm.createNotificationChannel(channelLow);
        nm.createNotificationChannel(channelHigh);
    }

    /**
     * Posts a blank minimum-priority placeholder so the service is in the foreground before any
     * real content exists; does nothing once isVisible is set.
     */
    private void ensureForeground() {
        if (!isVisible) {
            Notification tmp = new NotificationCompat.Builder(this, CHANNEL_ID_SILENT)
                    .setSmallIcon(R.drawable.ic_app_small)
                    .setContentTitle(" ").setContentText(" ")
                    .setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();

            startForeground(NOTIF_ID, tmp);
            isVisible = true;
        }
    }

    private void fillNotificationViews(RemoteViews views, float currentProgress) {
        views.setTextViewText(R.id.text_title, lastText == null ? " " : lastText);
        views.setTextViewText(R.id.btn_action, lastButtonText == null ? " " : lastButtonText);

        views.setImageViewResource(R.id.icon_left, R.drawable.icon_mydragon);
        views.setImageViewResource(R.id.icon_right, getIconRes(lastIconType));

        // Only the old layout has a bar. Progress maps to 10–100 so the bar never looks empty: 0
        // gives 10, 0.5 gives 0.1 + 0.45 = 0.55, drawn as 55, and 1 gives 100.
        if (layoutHasProgressBar(views.getLayoutId())) {
            final float adjusted = 0.1f + ((currentProgress) * 0.9f);
            final int value = (int) (adjusted * 100);
            views.setProgressBar(R.id.progress_bar, 100, value, false);
        }
    }
    
    private String generateUnityArg(int iconType) {
        // Builds "iconType|elapsedSeconds"; e.g. icon 3 and a last update 90,500 ms ago give
        // "3|90". Negative gaps from a clock moved backwards clamp to 0.
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) ((currentTime - lastUpdateTime) / 1000);
        if (elapsedSeconds < 0) elapsedSeconds = 0;

        return iconType + "|" + elapsedSeconds;
    }

    private int getIconRes(int iconType) {
        // Types 1 to 4 pick food, game, sleep and toilet icons; anything else shows food.
        switch (iconType) {
            case 1: return R.drawable.icon_food;
            case 2: return R.drawable.icon_game;
            case 3: return R.drawable.icon_sleep;
            case 4: return R.drawable.icon_toilet;
            default: return R.drawable.icon_food;
        }
    }

    private int getLayoutRes() {
        // Android 15+ always uses the fixed layout, 13 and 14 the dynamic one, 12 picks by
        // manufacturer, and older versions the old layout, the only one with a progress bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) // Android 15 (and upper)
            return R.layout.notif_widget_fixed;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13 & 14
            return R.layout.notif_widget_dynamic;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                    ? R.layout.notif_widget_fixed
                    : R.layout.notif_widget_dynamic;
        } else { // Below Android 12
            return R.layout.notif_widget_old;
        }
    }

    private void handleTimeout(int startId) {
        // Drops foreground state, removing the notification, then stops only if startId is still
        // the latest start.
        if (isVisible) {
            stopForeground(true);
            isVisible = false;
        }
        stopSelf(startId);
    }

    /**
     * Returns true only for a process named exactly like the package whose importance is neither
     * FOREGROUND nor VISIBLE, so a foreground-service importance counts as background. A missing
     * manager, a null list or no match returns false, which keeps the poll retrying.
     */
    private boolean isAppReallyInBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo proc : processes) {
            if (proc.processName.equals(packageName)
                    && proc.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && proc.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                return true;
        }
        return false;
    }

    private boolean layoutHasProgressBar(int layoutId) {
        return layoutId == R.layout.notif_widget_old;
    }

    private void onButtonClicked(Intent intent) {
        // Icon type comes from the click intent when present, else the cached one; the data string
        // has the same form as generateUnityArg.
        int iconType = intent != null ? intent.getIntExtra("extra_icon_type", lastIconType) : lastIconType;

        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) ((currentTime - lastUpdateTime) / 1000);
        if (elapsedSeconds < 0) elapsedSeconds = 0;

        String dataString = iconType + "|" + elapsedSeconds;

        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Unlike createLaunchIntent there is no explicit-class fallback; without a launcher
            // intent the click does nothing.
            if (launchIntent == null) return;

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("notif_action_data", dataString);

            // On Android 12+ the launch and the dialog-closing broadcast are posted 100 ms later
            // on the main looper; errors there are only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        safedkStartActivity(this, launchIntent);
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);
            } else {
                safedkStartActivity(this, launchIntent);
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(boolean visible) {
        // Clearable only while UnityActivityWatcher.isUnityVisible() is false. The first post goes
        // through startForeground, later ones through notify.
        Notification notif = buildMainNotification(!UnityActivityWatcher.isUnityVisible(), progressValue, visible);
        if (!isVisible) {
            startForeground(NOTIF_ID, notif);
            isVisible = true;
        } else {
            nm.notify(NOTIF_ID, notif);
        }
    }

    private void startBackgroundCheck() {
        // Only one poll loop at a time; a call while one is pending changes nothing.
        if (waitingForRealBackground) {
            Log.i("[LiveActivityService]", "=>>> Background check already running");
            return;
        }
        
        waitingForRealBackground = true;
        allowBackgroundReaction = true;
        
        if (bgHandler != null) {
            bgHandler.removeCallbacksAndMessages(null);
        }

        bgCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (!allowBackgroundReaction) {
                    Log.i("[LiveActivityService]", "=>>> Background reaction disabled, stopping");
                    waitingForRealBackground = false;
                    return;
                }
                
                try {
                    // Once the app is backgrounded, the loop ends, reposts the notification on the
                    // visible channel and starts the countdown.
                    if (isAppReallyInBackground()) {
                        Log.i("[LiveActivityService]", "=>>> App is in background, showing visible notification");
                        waitingForRealBackground = false;
                        showNotification(true);
                        startProgressUpdater();
                    } else {
                        Log.i("[LiveActivityService]", "=>>> App still visible, retry...");
                        if (bgHandler != null && allowBackgroundReaction) {
                            // Still visible: retry every 500 ms, or every 1000 ms after an error,
                            // until background or disabled.
                            bgHandler.postDelayed(this, 500);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("[LiveActivityService]", "=>>> Error in background check: " + e.getMessage());
                    if (bgHandler != null && allowBackgroundReaction) {
                        bgHandler.postDelayed(this, 1000);
                    }
                }
            }
        };

        if (bgHandler != null) {
            bgHandler.post(bgCheckRunnable);
        }
    }

    private void stopBackgroundCheck() {
        Log.i("[LiveActivityService]", "=>>> Stopping background check");
        // Clearing both flags stops a run already in progress at its next check and lets a later
        // startBackgroundCheck begin anew.
        allowBackgroundReaction = false;
        waitingForRealBackground = false;
        
        if (bgHandler != null && bgCheckRunnable != null) {
            bgHandler.removeCallbacks(bgCheckRunnable);
            bgCheckRunnable = null;
        }
    }

    private void startProgressUpdater() {
        // Returns early without a positive duration or, after cancelling any previous countdown,
        // when the current layout has no progress bar.
        if (progressTime <= 0) return;

        if (progressRunnable != null)
            progressHandler.removeCallbacks(progressRunnable);

        if (!layoutHasProgressBar(getLayoutRes())) return;

        // Start time, start value and duration are captured so a later cacheData does not bend a
        // running countdown; progressValue itself is only reset to 0 at the end.
        final long startTime = System.currentTimeMillis();
        final float initialProgress = progressValue;
        final float totalTime = progressTime;

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // A countdown that was cleared or replaced meanwhile ends here instead of re-posting.
                if (progressRunnable != this) return;
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // With the screen off the countdown ends and clears progressRunnable; only a new
                // background detection restarts it, from the cached start value.
                if (!pm.isInteractive()) {
                    progressRunnable = null;
                    return;
                }
                
                long currentTime = System.currentTimeMillis();
                float elapsed = (currentTime - startTime) / 1000f;
                // Linear decay: a start value of 0.8 over 60 s gives 0.8 × (1 − 15/60) = 0.6 after
                // 15 s, drawn at about 64 on the bar.
                float adjusted = initialProgress * (1f - (elapsed / totalTime));
                adjusted = Math.max(0f, adjusted);

                // Each tick re-evaluates background state and clearability, so the channel follows
                // the app while counting.
                boolean isBackground = isAppReallyInBackground();
                boolean clearable = !UnityActivityWatcher.isUnityVisible();
                Notification notif = buildMainNotification(clearable, adjusted, isBackground);
                nm.notify(NOTIF_ID, notif);

                // Ticks once per second until the value reaches 0 or the duration passes; a final
                // 0 is posted only when the value hit 0.
                if (adjusted > 0 && elapsed < totalTime) {
                    progressHandler.postDelayed(this, 1000);
                } else {
                    progressRunnable = null;
                    if (adjusted <= 0) {
                        progressValue = 0f;
                        notif = buildMainNotification(clearable, 0, isBackground);
                        nm.notify(NOTIF_ID, notif);
                    }
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Logs the call through Logger, then starts the activity from the service; a null intent is
     * ignored.
     */
    public static void safedkStartActivity(LiveActivityService liveActivityService, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/valrinix/unity/dragon/LiveActivityService;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        liveActivityService.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before createNotificationChannels, and both handlers before any
        // command, since onStartCommand uses progressHandler directly.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        bgThread = new HandlerThread("BackgroundCheckThread", Process.THREAD_PRIORITY_FOREGROUND);
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        progressThread = new HandlerThread("ProgressUpdaterThread");
        progressThread.start();
        progressHandler = new Handler(progressThread.getLooper());
        
        createNotificationChannels();

        watcher = new UnityActivityWatcher();
        getApplication().registerActivityLifecycleCallbacks(watcher);
    }

    @Override
    public void onDestroy() {
        Log.i("[LiveActivityService]", "=>>> Service onDestroy called");
        
        stopBackgroundCheck();
        allowBackgroundReaction = false;

        try {
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
            
            if (bgThread != null) {
                bgThread.quitSafely();
                bgThread = null;
            }
            
            if (progressThread != null) {
                progressThread.quitSafely();
                progressThread = null;
            }
            
            stopForeground(true);
            if (nm != null) {
                nm.cancel(NOTIF_ID);
            }
            isVisible = false;
        } catch (Exception ignore) { }

        try {
            if (watcher != null)
                getApplication().unregisterActivityLifecycleCallbacks(watcher);
        } catch (Exception ignore) { }
        
        isVisible = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart after the process was killed; the placeholder
        // keeps the service in the foreground and NOT_STICKY keeps the system from restarting it
        // after a further kill.
        if (intent == null) {
            ensureForeground();
            return START_NOT_STICKY;
        }

        final SharedPreferences prefs = getSharedPreferences("progress_prefs", MODE_PRIVATE);
        lastUpdateTime = prefs.getLong("last_update_time", System.currentTimeMillis());
        String action = intent.getAction();
        if (action == null) {
            ensureForeground();
            return START_STICKY;
        }

        Log.i("[LiveActivityService]", "=>>> onStartCommand; action = " + action);

        switch (action) {
            case ACTION_INIT:
                cacheData(intent);
                ensureForeground();
                break;
            case ACTION_UPDATE:
                cacheData(intent);
                // The new values replace a running countdown; the background check starts the next.
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
                // Silent version first; startBackgroundCheck switches to the visible one once the
                // app leaves the foreground.
                showNotification(false);
                startBackgroundCheck();
                break;
            case ACTION_CLEAR:
                clearNotification();
                // The service stays alive while UnityActivityWatcher.isUnityVisible() is true;
                // otherwise it stops.
                if (UnityActivityWatcher.isUnityVisible()) break;
                stopSelf();
                break;
            case ACTION_BUTTON_CLICKED:
                ensureForeground();
                onButtonClicked(intent);
                break;
        }

        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // When the task is swiped away the notification is detached but kept with
            // stopForeground(false), reposted as clearable, and isVisible reset so the next post
            // calls startForeground again; ServiceKeeper is then started as a foreground service.
            Notification clearableNotif = buildMainNotification(true);
            stopForeground(false);
            nm.notify(NOTIF_ID, clearableNotif);
            isVisible = false;

            Intent service = new Intent(getApplicationContext(), ServiceKeeper.class);
            ContextCompat.startForegroundService(getApplicationContext(), service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeout(int startId) {
        // On Android 15+ only the two-argument overload acts, so the timeout is handled once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        handleTimeout(startId);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        handleTimeout(startId);
    }
}

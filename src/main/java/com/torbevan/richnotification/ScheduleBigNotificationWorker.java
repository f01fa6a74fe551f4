/*
 * Runs for requests from SetBigNotification and SetBigPeriodicNotification and posts a
 * notification from the big_notification layout. The steps follow the compact worker: read the
 * input data, resolve resource names, fill the layout with text, images, posting time and optional
 * text colour, then notify under the caller's id. The one view serves collapsed, expanded and
 * heads-up display, with maximum priority and a full-screen intent.
 */
package com.torbevan.richnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleBigNotificationWorker extends Worker {
    private static final String TAG = "GG_Rich";

    public ScheduleBigNotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB bitmap, because the icon is set
     * through setImageViewBitmap. createBitmap throws if the drawable has no intrinsic size (-1).
     */
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        final Bitmap bmp = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing id reads as 0. textColorHex and bgColorHex must be present, because they are
        // used below without a null check.
        int notifId = getInputData().getInt("NOTIF_ID", 0);
        String title = getInputData().getString("NOTIF_TITLE");
        String message = getInputData().getString("NOTIF_MESSAGE");
        String channelId = getInputData().getString("NOTIF_CHANNEL");
        String bigImgName = getInputData().getString("NOTIF_BIG_IMG");
        String smallImgName = getInputData().getString("NOTIF_SMALL_IMG");
        String appIconName = getInputData().getString("APP_ICON");
        String textColorHex = getInputData().getString("NOTIF_TXT_CLR");
        String bgColorHex = getInputData().getString("NOTIF_ACCEBT_CLR");

        // INTENT

        Intent intent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // Request code 0 with the launch intent means every notification here shares one
        // PendingIntent, which is used both for tapping and as the full-screen intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        RemoteViews smallView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.big_notification);
        // Taken at run time, so for delayed or periodic work it shows when each notification was
        // posted.
        String currentTime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        smallView.setTextViewText(R.id.timestamp, currentTime);
        smallView.setTextViewText(R.id.content_title, title);
        smallView.setTextViewText(R.id.content_text, message);

        // getIdentifier gives 0 for an unknown name.
        int imgResId = getApplicationContext().getResources().getIdentifier(bigImgName, "drawable", getApplicationContext().getPackageName());
        int smallImgResId = getApplicationContext().getResources().getIdentifier(smallImgName, "drawable", getApplicationContext().getPackageName());
        // A notification without a valid small icon can't be posted, so an unknown name falls back
        // to the app's small icon.
        if (smallImgResId == 0) smallImgResId = R.drawable.ic_app_small;

        Resources res = getApplicationContext().getResources();
        Bitmap bigImg = BitmapFactory.decodeResource(res, imgResId);

        smallView.setImageViewBitmap(R.id.big_icon, bigImg);
        // Resolved among mipmaps. Id 0 makes getDrawable throw Resources.NotFoundException, which
        // fails the run.
        int appIconResId = getApplicationContext().getResources().getIdentifier(appIconName, "mipmap", getApplicationContext().getPackageName());

        Drawable appIcon = ResourcesCompat.getDrawable(getApplicationContext().getResources(), appIconResId, null);
        smallView.setImageViewBitmap(R.id.app_icon, getBitmapFromDrawable(appIcon));
        // An empty string keeps the layout colours. Any other value must parse, e.g. "#FFFFFF",
        // and is applied to all three text views.
        if(textColorHex.length() > 0){
            smallView.setTextColor(R.id.content_title, Color.parseColor(textColorHex));
            smallView.setTextColor(R.id.content_text, Color.parseColor(textColorHex));
            smallView.setTextColor(R.id.timestamp, Color.parseColor(textColorHex));
        }

        // One RemoteViews fills the collapsed, expanded and heads-up slots, so they look alike.
        // PRIORITY_MAX applies before Android 8; from Android 8 the channel importance decides,
        // and CreateChannel sets it to HIGH.
        Notification notif = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(smallImgResId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setCustomBigContentView(smallView)
                .setCustomContentView(smallView)
                .setCustomHeadsUpContentView(smallView)
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(Color.parseColor(bgColorHex))
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(notifId, notif);

        // Reached only once notify has been called. Any earlier exception makes WorkManager record
        // this run as failed.
        return Result.success();
    }
}

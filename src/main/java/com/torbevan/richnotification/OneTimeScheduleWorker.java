/*
 * Runs when WorkManager fires a request from SetNotification or SetPeriodicNotification, and posts
 * a compact notification built from the request's input data. doWork resolves the image and icon
 * names to resource ids, fills the my_notification layout with title, message, images and posting
 * time, then notifies under the caller's id, so a later post with that id replaces it. Tapping the
 * notification opens the app's launch activity.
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

public class OneTimeScheduleWorker extends Worker {
    public OneTimeScheduleWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB bitmap for setImageViewBitmap. A
     * drawable without intrinsic size reports -1, and createBitmap then throws.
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
        // A missing id reads as 0, and missing strings read as null. Below, textColorHex and
        // bgColorHex must be present.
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
        // Every notification uses request code 0 with the same launch intent, so they share one
        // PendingIntent. An explicit mutability flag is required on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        RemoteViews smallView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.my_notification);
        // Formatted when the worker runs, so a delayed notification shows when it was posted, not
        // when it was scheduled.
        String currentTime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        smallView.setTextViewText(R.id.timestamp, currentTime);
        smallView.setTextViewText(R.id.content_title, title);
        smallView.setTextViewText(R.id.content_text, message);

        // getIdentifier gives 0 for a name that matches no drawable.
        int imgResId = getApplicationContext().getResources().getIdentifier(bigImgName, "drawable", getApplicationContext().getPackageName());
        int smallImgResId = getApplicationContext().getResources().getIdentifier(smallImgName, "drawable", getApplicationContext().getPackageName());
        // A notification without a valid small icon can't be posted, so an unknown name falls back
        // to the app's small icon.
        if (smallImgResId == 0) smallImgResId = R.drawable.ic_app_small;

        Resources res = getApplicationContext().getResources();
        Bitmap bigImg = BitmapFactory.decodeResource(res, imgResId);

        smallView.setImageViewBitmap(R.id.big_icon, bigImg);
        // The icon is looked up among mipmaps. An unmatched name gives id 0, getDrawable then
        // throws Resources.NotFoundException, and this run fails.
        int appIconResId = getApplicationContext().getResources().getIdentifier(appIconName, "mipmap", getApplicationContext().getPackageName());

        Drawable appIcon = ResourcesCompat.getDrawable(getApplicationContext().getResources(), appIconResId, null);
        smallView.setImageViewBitmap(R.id.app_icon, getBitmapFromDrawable(appIcon));
        // An empty string keeps the layout's own text colours. Otherwise one colour, e.g.
        // "#333333", is applied to the title, text and timestamp.
        if (textColorHex.length() > 0) {
            smallView.setTextColor(R.id.content_title, Color.parseColor(textColorHex));
            smallView.setTextColor(R.id.content_text, Color.parseColor(textColorHex));
            smallView.setTextColor(R.id.timestamp, Color.parseColor(textColorHex));
        }

        // Only the collapsed view is custom. Auto-cancel removes the notification once it is
        // tapped, and setColor needs bgColorHex to parse.
        Notification notif = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(smallImgResId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setCustomContentView(smallView)
                .setColor(Color.parseColor(bgColorHex))
                .setContentIntent(pendingIntent)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(notifId, notif);

        // Reached only after posting. An exception thrown earlier makes WorkManager mark this run
        // as failed.
        return Result.success();
    }
}

/*
 * Posts a notification whose collapsed, expanded and heads-up appearances are custom layouts with
 * a title, text, large icon and tappable button, all described by the worker's NOTIF_* input data.
 * doWork reads the strings, resolves image names to drawable ids in the app package, and builds
 * one PendingIntent that relaunches the app carrying the extra data. That intent and those ids go
 * to two view builders that repeat the same steps on different layouts. The same PendingIntent
 * serves both the button click and the notification body.
 */
package com.torbevan.richnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleCustomNotificationWorker extends Worker {
    private static final String TAG = "GG_Rich";

    public ScheduleCustomNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds the expanded layout; its steps match GetCustomContentView except for the layout
     * resource, so a change to one usually belongs in the other too.
     */
    private RemoteViews GetCustomBigContentView(String ntfTitle, String ntfText, String buttonText, String backgroundColor,
                                                String ntfTextTitleColor, String ntfTextTextColor, String buttonTextColor,
                                                PendingIntent pending, int largeIconId, int drawableIconId, int backgroundImage) {
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_with_btn_big);
        remoteViews.setTextViewText(R.id.content_title, ntfTitle);
        remoteViews.setTextViewText(R.id.content_text, ntfText);
        remoteViews.setTextViewText(R.id.button, buttonText);

        remoteViews.setImageViewBitmap(R.id.big_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(), largeIconId));
        // RemoteViews reaches views only through named setter methods, so the button drawable is
        // applied as an id via setBackgroundResource.
        remoteViews.setInt(R.id.button, "setBackgroundResource", drawableIconId);

        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException otherwise. Unlike the background, these three colors have no
        // fallback, so a bad value propagates out of doWork.
        remoteViews.setTextColor(R.id.content_title, Color.parseColor(ntfTextTitleColor));
        remoteViews.setTextColor(R.id.content_text, Color.parseColor(ntfTextTextColor));
        remoteViews.setTextColor(R.id.button, Color.parseColor(buttonTextColor));

        // A background drawable wins; otherwise try the value as a color, falling back to the default.
        if (backgroundImage != 0) {
            remoteViews.setInt(R.id.bg_image, "setBackgroundResource", backgroundImage);
        } else {
            try {
                int bgColor = Color.parseColor(backgroundColor);
                remoteViews.setInt(R.id.bg_image, "setBackgroundColor", bgColor);
            } catch (IllegalArgumentException e) {
                // Reached when the value parses as no color, for example "gradient_blue" with no
                // drawable of that name; the default_bg color resource is then applied as the
                // background.
                remoteViews.setInt(R.id.bg_image, "setBackgroundResource", R.color.default_bg);
            }
        }

        // Only the button gets this click target here; a tap elsewhere on the notification uses
        // the content intent set on the builder.
        remoteViews.setOnClickPendingIntent(R.id.button, pending);
        return remoteViews;
    }

    /**
     * Builds the collapsed layout, which doWork also reuses as the heads-up view.
     */
    private RemoteViews GetCustomContentView(String ntfTitle, String ntfText, String buttonText, String backgroundColor,
                                             String ntfTextTitleColor, String ntfTextTextColor, String buttonTextColor,
                                             PendingIntent pending, int largeIconId, int drawableIconId, int backgroundImage) {
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_with_btn);
        remoteViews.setTextViewText(R.id.content_title, ntfTitle);
        remoteViews.setTextViewText(R.id.content_text, ntfText);
        remoteViews.setTextViewText(R.id.button, buttonText);

        remoteViews.setImageViewBitmap(R.id.big_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(), largeIconId));
        remoteViews.setInt(R.id.button, "setBackgroundResource", drawableIconId);

        remoteViews.setTextColor(R.id.content_title, Color.parseColor(ntfTextTitleColor));
        remoteViews.setTextColor(R.id.content_text, Color.parseColor(ntfTextTextColor));
        remoteViews.setTextColor(R.id.button, Color.parseColor(buttonTextColor));

        if (backgroundImage != 0) {
            remoteViews.setInt(R.id.bg_image, "setBackgroundResource", backgroundImage);
        } else {
            try {
                int bgColor = Color.parseColor(backgroundColor);
                remoteViews.setInt(R.id.bg_image, "setBackgroundColor", bgColor);
            } catch (IllegalArgumentException e) {
                remoteViews.setInt(R.id.bg_image, "setBackgroundResource", R.color.default_bg);
            }
        }

        remoteViews.setOnClickPendingIntent(R.id.button, pending);
        return remoteViews;
    }


    @NonNull
    @Override
    public Result doWork() {
        // Absent keys give null strings, and NOTIF_ID defaults to 0.
        String channelId = getInputData().getString("NOTIF_CHANNEL");

        int id = getInputData().getInt("NOTIF_ID", 0);
        String ntfTitle = getInputData().getString("NOTIF_TITLE");
        String ntfText = getInputData().getString("NOTIF_MESSAGE");
        String ntfSmallImgName = getInputData().getString("NOTIF_SMALL_IMG");
        String ntfLargeImgName = getInputData().getString("NOTIF_BIG_IMG");
        String additionalData = getInputData().getString("NOTIF_ADDITIONAL_DATA");
        String ntfTextTextColor = getInputData().getString("NOTIF_MESSAGE_TXT_CLR");
        String ntfTextTitleColor = getInputData().getString("NOTIF_TITLE_TXT_CLR");
        String ntfTextButtonColor = getInputData().getString("NOTIF_BTN_TXT_CLR");
        String ntfButtonImgName = getInputData().getString("NOTIF_BUTTON_IMG");
        String ntfButtonText = getInputData().getString("NOTIF_BTN_TXT");
        String ntfBackgroundResName = getInputData().getString("NOTIF_BG_RES");

        // This is the package's launcher intent; putExtra carries NOTIF_ADDITIONAL_DATA to the
        // launched activity under KEY_NOTIFICATION_DATA.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.putExtra("KEY_NOTIFICATION_DATA", additionalData);
        // id is the request code, so distinct ids get distinct PendingIntents; with
        // FLAG_UPDATE_CURRENT a reused id replaces the extra on the existing one.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        int smallIconId = getApplicationContext().getResources().getIdentifier(ntfSmallImgName, "drawable", getApplicationContext().getPackageName());
        // A notification without a valid small icon can't be posted, so an unknown name falls back
        // to the app's small icon.
        if (smallIconId == 0) smallIconId = R.drawable.ic_app_small;
        // getIdentifier returns 0 for a name with no matching drawable; unlike the small icon,
        // these three ids get no default.
        int largeIconId = getApplicationContext().getResources().getIdentifier(ntfLargeImgName, "drawable", getApplicationContext().getPackageName());
        int drawableIconId = getApplicationContext().getResources().getIdentifier(ntfButtonImgName, "drawable", getApplicationContext().getPackageName());
        int backgroundDrawableId = getApplicationContext().getResources().getIdentifier(ntfBackgroundResName, "drawable", getApplicationContext().getPackageName());

        // ntfBackgroundResName is passed as both the color string and, via backgroundDrawableId,
        // the drawable. One input therefore selects a drawable by name, or a color such as
        // "#FF3366" when no drawable of that name exists.
        RemoteViews customContentView = GetCustomContentView(ntfTitle, ntfText, ntfButtonText, ntfBackgroundResName, ntfTextTitleColor, ntfTextTextColor, ntfTextButtonColor, pending, largeIconId, drawableIconId, backgroundDrawableId);
        RemoteViews customBigContentView = GetCustomBigContentView(ntfTitle, ntfText, ntfButtonText, ntfBackgroundResName, ntfTextTitleColor, ntfTextTextColor, ntfTextButtonColor, pending, largeIconId, drawableIconId, backgroundDrawableId);

        // The collapsed view doubles as the heads-up view, and auto-cancel removes the
        // notification once its body is tapped.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(smallIconId)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), largeIconId))
                .setContentTitle(ntfTitle)
                .setContentText(ntfText)
                .setAutoCancel(true)
                .setCustomContentView(customContentView)
                .setCustomBigContentView(customBigContentView)
                .setCustomHeadsUpContentView(customContentView)
                .setContentIntent(pending)
                .build();

        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        NotificationManagerCompat.from(getApplicationContext()).notify(id, notification);

        // Success is returned unconditionally once notify returns; exceptions thrown earlier
        // propagate out of doWork instead.
        return Result.success();
    }
}

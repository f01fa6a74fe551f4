/*
 * Posts a standard-layout, high-priority notification from the worker's NOTIF_* input data,
 * launching the app with the extra data when tapped. If the message ends in an emoji, getLastEmoji
 * and isEmoji detect it, and emojiToBitmap renders it as the large icon while it is cut from the
 * text. Otherwise the large icon is a drawable named "emoji" or a blank 1x1 bitmap.
 */
package com.torbevan.richnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleSystemNotificationWorker extends Worker {
    private static final String TAG = "GG_Rich";

    public ScheduleSystemNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // Draws a single emoji centered on a transparent square bitmap.
    private Bitmap emojiToBitmap(String emoji, float sizeDp, Context context) {
        // Density converts dp to px. For example, 64 dp at density 2.0 gives sizePx 128, a canvas
        // of (int)(128*1.6)=204 px square and a text size of 153.6 px, leaving margin around the
        // glyph.
        float scale = context.getResources().getDisplayMetrics().density;
        float sizePx = sizeDp * scale;
        int size = (int) (sizePx * 1.6f);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sizePx * 1.2f);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = size / 2f;
        // Ascent is negative and descent positive, so subtracting their mean shifts the baseline
        // until the glyph's vertical middle sits at the canvas center.
        float y = (size / 2f) - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(emoji, x, y, paint);
        return bitmap;
    }

    private String getLastEmoji(String input) {
        if (input == null || input.isEmpty()) return null;
        // Stepping back one code point from the end keeps a surrogate pair together. For "Hi 😀"
        // (length 5) lastIndex is 3, and the result is the whole two-char emoji.
        int lastIndex = input.offsetByCodePoints(input.length(), -1);
        return input.substring(lastIndex);
    }

    // Checks the first code point against the common emoji and symbol blocks.
    private boolean isEmoji(String text) {
        if (text == null || text.isEmpty()) return false;
        // Only the first code point is examined, which for a getLastEmoji result is the only one.
        // A message ending in a variation selector or joiner yields that code point, which falls
        // outside every range.
        int codePoint = text.codePointAt(0);
        return (codePoint >= 0x1F600 && codePoint <= 0x1F64F) ||
                (codePoint >= 0x1F300 && codePoint <= 0x1F5FF) ||
                (codePoint >= 0x1F680 && codePoint <= 0x1F6FF) ||
                (codePoint >= 0x2600 && codePoint <= 0x26FF) ||
                (codePoint >= 0x2700 && codePoint <= 0x27BF) ||
                (codePoint >= 0x1F900 && codePoint <= 0x1F9FF) ||
                (codePoint >= 0x1FA70 && codePoint <= 0x1FAFF);
    }


    @NonNull
    @Override
    public Result doWork() {
        String channelId = getInputData().getString("NOTIF_CHANNEL");
        int id = getInputData().getInt("NOTIF_ID", 0);
        String ntfTitle = getInputData().getString("NOTIF_TITLE");
        String ntfText = getInputData().getString("NOTIF_MESSAGE");
        String additionalData = getInputData().getString("NOTIF_ADDITIONAL_DATA");

        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.putExtra("KEY_NOTIFICATION_DATA", additionalData);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // A trailing emoji becomes the large icon and is removed from the text.
        String lastEmoji = getLastEmoji(ntfText);
        Bitmap largeImg;

        if (lastEmoji != null && isEmoji(lastEmoji)) {
            largeImg = emojiToBitmap(lastEmoji, 64, getApplicationContext());
            // Cuts the same final code point and then trims, so "Hi 😀" becomes "Hi".
            ntfText = ntfText.substring(0, ntfText.offsetByCodePoints(ntfText.length(), -1)).trim();
        } else {
            int fallbackId = getApplicationContext().getResources().getIdentifier("emoji", "drawable", getApplicationContext().getPackageName());
            // getIdentifier returns 0 when no drawable is named "emoji"; the builder then gets a
            // blank 1x1 bitmap rather than a null large icon.
            largeImg = fallbackId != 0 ? BitmapFactory.decodeResource(getApplicationContext().getResources(), fallbackId) : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // PRIORITY_HIGH governs devices without notification channels; where channels exist, the
        // channel's importance decides whether it appears heads-up.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_app_small)
                .setLargeIcon(largeImg)
                .setContentTitle(ntfTitle)
                .setContentText(ntfText)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        NotificationManagerCompat.from(getApplicationContext()).notify(id, notification);

        return Result.success();
    }
}

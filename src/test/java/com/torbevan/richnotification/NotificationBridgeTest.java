/*
 * Exercises NotificationBridge under Robolectric with WorkManager's test setup. Each scheduling
 * call enqueues work tagged "rich_notif" plus the id, and the test driver makes its delays pass.
 * Posted notifications are read back from the shadow NotificationManager, and their RemoteViews
 * are inflated to check text, colours, icons and layouts. Further tests cover the custom worker
 * fed directly with input data, cancelling, channel creation and night mode.
 */
package com.torbevan.richnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.View;
import android.widget.*;
import androidx.work.*;
import androidx.work.WorkInfo.State;
import androidx.work.testing.*;
import dragon.virtual.pet.gamenative.DragonActivity;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private NotificationBridge bridge;
    private WorkManager wm;

    @Before
    public void setUp() {
        // The synchronous executor runs work inline when it is enqueued or when a delay is met, so
        // its results can be checked on the next line.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        bridge = bridge(null);
        wm = WorkManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        WorkManagerTestInitHelper.closeWorkDatabase();
        // NotificationBridge keeps a static set of channels. Clearing it by reflection stops
        // channels from one test carrying over into the next.
        Field f = NotificationBridge.class.getDeclaredField("channels");
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
    }

    /**
     * The launch intent becomes the activity's intent, which is what
     * GetNotificationDataFromActivityIntent reads.
     */
    private NotificationBridge bridge(Intent launch) {
        return new NotificationBridge(Robolectric.buildActivity(DragonActivity.class, launch).setup().get());
    }

    /**
     * Posts a plain notification with no message colour on the given channel.
     */
    private void note(int id, long delay, String channel) {
        bridge.SetNotification(id, delay, "Sale", "Buy", 0, 0, "icon_food", "ic_app_small", "app_icon", "", channel, "#00FF00");
    }

    /** Makes the work of this id due (and its next period); returns its state. */
    private State run(int id, boolean period) throws Exception {
        // The first work with this tag stands for the notification. setInitialDelayMet runs
        // delayed work now, and setPeriodDelayMet also runs the next period of periodic work.
        UUID w = wm.getWorkInfosByTag("rich_notif" + id).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setInitialDelayMet(w);
        if (period) driver.setPeriodDelayMet(w);
        return wm.getWorkInfoById(w).get().getState();
    }

    private Notification posted(int id) {
        // Returns null when no notification with this id is posted.
        return shadowOf(nm).getNotification(id);
    }

    private View view(RemoteViews v, int layout) {
        // Checks the layout id, then inflates the RemoteViews into a throwaway parent so their
        // views can be read.
        assertEquals(layout, v.getLayoutId());
        return v.apply(app, new FrameLayout(app));
    }

    private TextView tv(View v, int id) {
        return v.findViewById(id);
    }

    private String text(View v, int id) {
        return tv(v, id).getText().toString();
    }

    @Test
    public void setNotificationPostsCustomView() throws Exception {
        bridge.SetNotification(1, 60000, "Hungry", "Feed me", 1, 1, "icon_food", "ic_app_small", "app_icon", "#FF0000", "pets", "#00FF00");
        // The 60 s delay holds the notification back until the driver marks the delay as met.
        assertNull(posted(1));
        assertEquals(State.SUCCEEDED, run(1, false));
        Notification n = posted(1);
        assertEquals("pets", n.getChannelId());
        assertEquals(R.drawable.ic_app_small, n.getSmallIcon().getResId());
        // The colour "#00FF00" parses to Color.GREEN. The message colour "#FF0000" gives red
        // content text.
        assertEquals(Color.GREEN, n.color);
        View v = view(n.contentView, R.layout.my_notification);
        assertEquals("Hungry", text(v, R.id.content_title));
        assertEquals("Feed me", text(v, R.id.content_text));
        assertEquals(Color.RED, tv(v, R.id.content_text).getCurrentTextColor());

        // With a zero initial delay, the periodic notification is posted at once.
        bridge.SetPeriodicNotification(2, 0, 60000, "Bored", "Play", 0, 0, "icon_game", "ic_app_small", "app_icon", "", "pets", "#00FF00");
        assertEquals("Play", text(view(posted(2).contentView, R.layout.my_notification), R.id.content_text));
        nm.cancel(2);
        // Periodic work returns to ENQUEUED after each run, and the notification that was
        // cancelled is posted again.
        assertEquals(State.ENQUEUED, run(2, true));
        assertNotNull(posted(2));
        // The channel keeps the first notification's title as its name; the later "Bored"
        // notification does not rename it.
        assertEquals("Hungry", nm.getNotificationChannel("pets").getName());
    }

    @Test
    public void bigNotificationsUseBigLayout() throws Exception {
        bridge.SetBigNotification(3, 0, "Sleepy", "Bed time", 1, 1, "icon_sleep", "ic_app_small", "app_icon", "", "pets", "#00FF00");
        bridge.SetBigPeriodicNotification(4, 0, 60000, "Dirty", "Bath", 1, 1, "icon_toilet", "ic_app_small", "app_icon", "", "pets", "#00FF00");
        Notification n = posted(3);
        // The collapsed, expanded and heads-up views all use the big layout.
        for (RemoteViews r : new RemoteViews[]{n.contentView, n.bigContentView, n.headsUpContentView})
            assertEquals("Bed time", text(view(r, R.layout.big_notification), R.id.content_text));
        assertEquals("Dirty", text(view(posted(4).bigContentView, R.layout.big_notification), R.id.content_title));
    }

    private void button(int id, String message, String data) {
        bridge.SetNotificationWithButtonAndBackground(id, 0, "Hi", message, 1, 1, "icon_food", "ic_app_small",
                "#FFFFFF", "#FFFFFF", "#000000", "bg_accept_button_selector", "Go", "bg_img", data, "pets");
    }

    private Bitmap largeIcon(Notification n) {
        return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
    }

    @Test
    public void buttonNotificationEmojiIconAndData() throws Exception {
        // The message ends in a UTF-16 surrogate pair.
        button(5, "Feed me \uD83C\uDF54", "pet=1");
        button(6, "Play now", "x");
        Bitmap emoji = BitmapFactory.decodeResource(app.getResources(), R.drawable.emoji);
        Notification n = posted(5);
        // The shown text drops the pair and the space before it, and the large icon is then not
        // the "emoji" drawable. A message without such a pair gets that drawable as its large
        // icon.
        assertEquals("Feed me", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(largeIcon(n).sameAs(emoji));
        assertEquals("Play now", posted(6).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(largeIcon(posted(6)).sameAs(emoji));

        // The tap intent carries the extra data. An activity launched with it returns "pet=1", and
        // one launched without it returns "".
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("pet=1", bridge(tap).GetNotificationDataFromActivityIntent());
        assertEquals("", bridge.GetNotificationDataFromActivityIntent());
    }

    @Test
    public void customWorkerViewsAndBackground() throws Exception {
        String[] bgs = {"bg_img", "#00FF00", "nope"};
        for (int i = 0; i < 3; i++) {
            // Each request feeds ScheduleCustomNotificationWorker directly, using keys prefixed
            // with "NOTIF_". Ids 7, 8 and 9 get an image, a colour and an unknown name as
            // background, and id 9 also gets an unknown small icon.
            Data.Builder data = new Data.Builder().putInt("NOTIF_ID", 7 + i).putString("NOTIF_BG_RES", bgs[i])
                    .putString("NOTIF_SMALL_IMG", i == 2 ? "nope" : "ic_app_small");
            String[] kv = {"TITLE", "Hi", "MESSAGE", "Play", "CHANNEL", "pets", "BIG_IMG", "icon_game",
                    "ADDITIONAL_DATA", "d", "MESSAGE_TXT_CLR", "#FF0000", "TITLE_TXT_CLR", "#0000FF", "BTN_TXT_CLR", "#000000",
                    "BUTTON_IMG", "bg_accept_button_selector", "BTN_TXT", "Go"};
            for (int k = 0; k < kv.length; k += 2) data.putString("NOTIF_" + kv[k], kv[k + 1]);
            wm.enqueue(new OneTimeWorkRequest.Builder(ScheduleCustomNotificationWorker.class).setInputData(data.build()).build());
        }
        Notification n = posted(7);
        // The collapsed view is reused as the heads-up view.
        assertSame(n.contentView, n.headsUpContentView);
        assertEquals("Play", text(view(n.contentView, R.layout.notification_with_btn), R.id.content_text));
        View big = view(n.bigContentView, R.layout.notification_with_btn_big);
        assertEquals("Go", text(big, R.id.button));
        assertEquals(Color.BLUE, tv(big, R.id.content_title).getCurrentTextColor());
        // An image background is not a ColorDrawable.
        assertFalse(big.getBackground() instanceof ColorDrawable);
        assertEquals(R.drawable.ic_app_small, posted(9).getSmallIcon().getResId()); // unknown small icon
        // "#00FF00" gives green for id 8, and the unknown "nope" falls back to 0xFF37474F on both
        // views of id 9.
        int[] colours = {Color.GREEN, 0xFF37474F};
        for (int i = 0; i < 2; i++)
            for (RemoteViews r : new RemoteViews[]{posted(8 + i).contentView, posted(8 + i).bigContentView})
                assertEquals(colours[i], ((ColorDrawable) r.apply(app, new FrameLayout(app)).getBackground()).getColor());
    }

    @Test
    public void cancelShownAndPending() throws Exception {
        note(10, 0, "pets");
        // Ids 11 and 12 wait an hour, so they stay as pending work.
        note(11, 3600000, "pets");
        note(12, 3600000, "pets");
        // Cancelling by id removes a shown notification and cancels another's pending work, while
        // id 12 stays queued.
        bridge.CancelNotificationByID(10);
        bridge.CancelNotificationByID(11);
        assertNull(posted(10));
        assertEquals(State.CANCELLED, run(11, false));
        assertEquals(State.ENQUEUED, wm.getWorkInfosByTag("rich_notif12").get().get(0).getState());

        note(13, 0, "pets");
        // Cancelling scheduled work leaves notifications that are already shown; cancelling
        // displayed ones then empties the manager.
        bridge.CancelAllScheduledNotifications();
        assertEquals(State.CANCELLED, run(12, false));
        assertNotNull(posted(13));
        bridge.CancelAllDisplayedNotifications();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void channelsAndNightMode() throws Exception {
        // With these arguments the channel is high importance, silent, lit blue and without
        // vibration.
        bridge.CreateChannel("alerts", "Alerts", "Pet alerts", 1, 1, "#0000FF", 0, null);
        NotificationChannel c = nm.getNotificationChannel("alerts");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, c.getImportance());
        assertNull(c.getSound());
        assertTrue(c.shouldShowLights());
        assertEquals(Color.BLUE, c.getLightColor());
        assertFalse(c.shouldVibrate());

        // A null channel posts to "default", which is created with the notification's title as its
        // name.
        note(20, 0, null);
        assertEquals("default", posted(20).getChannelId());
        assertEquals("Sale", nm.getNotificationChannel("default").getName());

        assertFalse(bridge.IsNightMode());
        RuntimeEnvironment.setQualifiers("+night");
        // Checked on a bridge built after the switch to night qualifiers.
        assertTrue(bridge(null).IsNightMode());
    }
}

/*
 * Robolectric tests that drive LiveActivityService by sending it start intents and then checking
 * the notification it posts, read through NotificationManager's shadow. To read text and icons,
 * the tests rebuild the notification's RemoteViews into real views. The service controller is
 * built on the first send and reused by every later send in the same test. Some tests start
 * DragonActivity so that the game counts as open, since CLEAR behaves differently while it is
 * showing. The service polls on its own looper thread, which only runs when the test idles it by
 * hand.
 */
package com.valrinix.unity.dragon;

import static com.valrinix.unity.dragon.LiveActivityService.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dragon.virtual.pet.gamenative.DragonActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * One controller per test: the first send builds and creates the service, and later sends only
     * deliver more start commands to that same instance.
     */
    private ServiceController<LiveActivityService> service;
    /**
     * Set only by tests that need the game on screen, and set back to null by a test that stops
     * the game itself, so that tearDown does not stop it twice.
     */
    private ActivityController<DragonActivity> game;

    @After
    public void tearDown() {
        if (game != null) game.pause().stop(); // resets UnityActivityWatcher's static count
        // Throws NullPointerException if a test never called send, because the controller is
        // created only there.
        service.destroy();
    }

    /**
     * Every call carries the same title and button extras, so only the action and icon type vary
     * between calls; startCommand(0, 1) passes start id 1 each time, and get returns the same
     * service object on each call.
     */
    private LiveActivityService send(String action, int iconType) {
        Intent i = new Intent(app, LiveActivityService.class).setAction(action)
                .putExtra("extra_text", "Feed me").putExtra("extra_button_text", "Go")
                .putExtra("extra_icon_type", iconType);
        if (service == null) service = Robolectric.buildService(LiveActivityService.class, i).create();
        return service.withIntent(i).startCommand(0, 1).get();
    }

    /** Waits until the service's BackgroundCheckThread has run everything due. */
    private static void idleBackgroundCheck() {
        // Idling the main looper does not run this thread's queue, so its looper is found by
        // thread name; if no thread has that name, nothing is idled.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().getName().equals("BackgroundCheckThread")) shadowOf(l).idle();
    }

    private View widget() {
        // Rebuilds the posted custom content view inside a throwaway FrameLayout so its children
        // can be looked up by id; fails with NullPointerException when no notification with
        // NOTIF_ID is posted.
        return shadowOf(nm).getNotification(NOTIF_ID).contentView.apply(app, new FrameLayout(app));
    }

    private int rightIcon() {
        ImageView icon = widget().findViewById(R.id.icon_right);
        // Gives the drawable resource id the icon was created from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateShowsSilentWidgetThenAlertsOnceAppIsInBackground() {
        // Icon type 3 should give icon_sleep; while no process is reported in the background, the
        // update is expected on the silent channel.
        send(ACTION_UPDATE, 3);
        idleBackgroundCheck();
        assertEquals(CHANNEL_ID_SILENT, shadowOf(nm).getNotification(NOTIF_ID).getChannelId());
        View v = widget();
        assertEquals("Feed me", ((TextView) v.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Go", ((TextView) v.findViewById(R.id.btn_action)).getText().toString());
        assertEquals(R.drawable.icon_sleep, rightIcon());

        // Reporting the app's own process as CACHED makes the service's next poll see the app in
        // the background; this list replaces whatever ActivityManager reported before.
        RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        p.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
        ShadowLooper.idleMainLooper(500, MILLISECONDS); // advances the clock to the next poll
        // Advancing the main clock only makes the poll due; the poll runs on
        // BackgroundCheckThread, which needs its own idle before the channel is checked again.
        idleBackgroundCheck();
        assertEquals(CHANNEL_ID_VISIBLE, shadowOf(nm).getNotification(NOTIF_ID).getChannelId());
    }

    @Test
    public void taskRemovalMakesWidgetClearableAndStartsKeeper() {
        // INIT comes first, then the activity is set up so the game counts as open before the
        // update is posted.
        send(ACTION_INIT, 1);
        game = Robolectric.buildActivity(DragonActivity.class).setup();
        LiveActivityService s = send(ACTION_UPDATE, 1);
        int noClear = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // While the task exists both flags must be set; masking with noClear ignores any other
        // flags the notification carries.
        assertEquals(noClear, shadowOf(nm).getNotification(NOTIF_ID).flags & noClear);

        // Removing the task should repost the same notification without both flags, so it can be
        // swiped away, and should start ServiceKeeper.
        s.onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(nm).getNotification(NOTIF_ID).flags & noClear);
        Intent keeper = shadowOf(app).getNextStartedService();
        assertEquals(ServiceKeeper.class.getName(), keeper.getComponent().getClassName());

        // The keeper is created from the exact intent that was started, and its foreground
        // notification is checked by id and title.
        ServiceKeeper k = Robolectric.buildService(ServiceKeeper.class, keeper).create().get();
        assertEquals(9101, shadowOf(k).getLastForegroundNotificationId());
        assertEquals("Game widget active",
                shadowOf(k).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void clearStopsServiceOnlyWhileGameIsHidden() {
        send(ACTION_INIT, 1);
        game = Robolectric.buildActivity(DragonActivity.class).setup();
        LiveActivityService s = send(ACTION_UPDATE, 9);
        assertEquals(R.drawable.icon_food, rightIcon()); // unknown type shows food

        // With the game still open, CLEAR removes the notification but the service keeps running.
        send(ACTION_CLEAR, 0);
        assertNull(shadowOf(nm).getNotification(NOTIF_ID));
        assertFalse(shadowOf(s).isStoppedBySelf());

        // Stopping the game lets the second CLEAR take the hidden-game path; nulling the field
        // keeps tearDown from stopping it again.
        game.pause().stop();
        game = null;
        // An update reposts the notification so the following clear has something to remove.
        send(ACTION_UPDATE, 1);
        send(ACTION_CLEAR, 0);
        assertNull(shadowOf(nm).getNotification(NOTIF_ID));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void buttonClickOpensGameWithIconAndElapsedSeconds() {
        // Stores a last update time 75 000 ms in the past; the elapsed seconds are expected to
        // round down to 75, which holds as long as less than a further second passes before the
        // click.
        app.getSharedPreferences("progress_prefs", 0).edit()
                .putLong("last_update_time", System.currentTimeMillis() - 75_000).commit();
        send(ACTION_BUTTON_CLICKED, 3);
        // The launch is posted to the main looper rather than started at once, so nothing has
        // started yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Running 100 ms of main-looper time delivers the delayed start.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(DragonActivity.class.getName(), launched.getComponent().getClassName());
        // The extra joins the icon type and the elapsed seconds with a pipe: type 3 and 75 s give
        // "3|75".
        assertEquals("3|75", launched.getStringExtra("notif_action_data"));
    }

    @Test
    public void initEntersForegroundAndTimeoutLeavesItAndStops() {
        LiveActivityService s = send(ACTION_INIT, 1);
        assertEquals(NOTIF_ID, shadowOf(s).getLastForegroundNotificationId());
        assertFalse(shadowOf(s).isForegroundStopped());

        // On timeout the service must leave the foreground and call stopSelf with the start id it
        // was given, here 1.
        s.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals(1, shadowOf(s).getStopSelfId());
    }
}

/*
 * The start and stop lifecycle hooks move a process-wide static count, so isUnityVisible can be
 * called without holding a watcher. The other hooks stay empty because only start and stop mark
 * when a screen is visible.
 */
package com.valrinix.unity.dragon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Counts the Unity player activities that are started and not yet stopped, so LiveActivityService
 * can tell whether the game's screen is showing. Each new watcher counts from zero, so a count left
 * by an unregistered one does not stay.
 */
public class UnityActivityWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every instance and static callers share the one count. Lifecycle callbacks arrive
     * on the main thread.
     */
    private static int visibleUnityActivities = 0;

    public UnityActivityWatcher() {
        visibleUnityActivities = 0;
    }

    public static boolean isUnityVisible() {
        return visibleUnityActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof UnityPlayerActivity) visibleUnityActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard holds the count at zero when a stop arrives for an activity that started
        // before a new watcher reset it. Without it the count would drop to -1, and the next start
        // would give 0, which reads as not visible.
        if (activity instanceof UnityPlayerActivity && visibleUnityActivities > 0) visibleUnityActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}

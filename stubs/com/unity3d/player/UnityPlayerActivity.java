// Stand-in for the Unity engine's player activity (the engine host is not rebuilt here): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * No UnityPlayer view is created; every lifecycle call does only what Activity does.
 */
public class UnityPlayerActivity extends Activity {
}

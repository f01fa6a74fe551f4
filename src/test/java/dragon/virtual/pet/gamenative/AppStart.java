/*
 * A single test with no assertions, so it fails only if startup or creating the launcher activity
 * throws. Setting ShadowLog.stream first sends log output to standard out.
 */
package dragon.virtual.pet.gamenative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part at process start (androidx.startup's provider), then launches the
 * manifest's launcher activity and prints the app's log. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".androidx-startup" and must match the startup
        // provider declared in the merged manifest.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name, so the test follows whichever activity the manifest marks
        // as the launcher; setup takes it through create, start and resume.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }
}

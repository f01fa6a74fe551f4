/*
 * Robolectric tests for DragonActivity's bridge to Unity: its permission requests, the answers it
 * forwards to the game, and the settings screens it opens. Messages to the game are seen through
 * the UnityPlayer stub, which logs each call under the tag "Unity", so assertUnity reads the
 * newest log entry. The field initializer builds a fresh, fully set-up activity for each test.
 */
package dragon.virtual.pet.gamenative;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DragonActivityTest {
    private final DragonActivity activity = Robolectric.buildActivity(DragonActivity.class).setup().get();

    /**
     * Only the last log entry is checked, so each call must come right before its assertion; the
     * message argument is expected to be empty, which gives the trailing ", )".
     */
    private void assertUnity(String method) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals("UnitySendMessage(SingletonGameObject_PermissionChecker, " + method + ", )",
                logs.get(logs.size() - 1).msg);
    }

    @Test
    public void launchSetsInstance() {
        assertSame(activity, DragonActivity.GetInstance());
    }

    @Test
    public void permissionAnswersReachUnity() {
        activity.AskMicroPermission();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);

        String[] perms = {RECORD_AUDIO};
        // Results are told apart by request code, not by permission name: 111 leads to the
        // microphone callbacks and 114 to the location ones.
        activity.onRequestPermissionsResult(111, perms, new int[] {0});
        assertUnity("OnMicroPermissionAllowed");
        // An empty result array counts as denied, as does -1 (PackageManager.PERMISSION_DENIED); 0
        // is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(111, new String[0], new int[0]);
        assertUnity("OnMicroPermissionDenied");
        activity.onRequestPermissionsResult(114, perms, new int[] {0});
        assertUnity("OnLocationPermissionsAllowed");
        activity.onRequestPermissionsResult(114, perms, new int[] {-1});
        assertUnity("OnLocationPermissionsDenied");
        activity.onRequestPermissionsResult(111, perms, new int[] {-1});
        assertUnity("OnMicroPermissionDenied");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // IsMicroPermission reads the current grant state on every call rather than the last
        // result, so changing the shadow's grant changes its answer.
        assertTrue(activity.IsMicroPermission());
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        assertFalse(activity.IsMicroPermission());

        activity.AskNotificationPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(activity.IsNotificationPermission());
    }

    @Test
    public void openSettingsStartsAppDetails() {
        activity.OpenSettings();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The URI uses the application id dragon.virtual.pet.game, not the Java package
        // dragon.virtual.pet.gamenative.
        assertEquals("package:dragon.virtual.pet.game", intent.getDataString());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void locationSettingsResultReachesUnity() {
        Intent request = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(request, 201);
        // For request code 201, result code 0 (RESULT_CANCELED) should give Deny and -1
        // (RESULT_OK) should give Allow.
        shadowOf(activity).receiveResult(request, 0, null);
        assertUnity("OnLocationSettingsDeny");
        activity.startActivityForResult(request, 201);
        shadowOf(activity).receiveResult(request, -1, null);
        assertUnity("OnLocationSettingsAllow");
    }
}

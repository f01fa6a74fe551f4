/*
 * Bridges Android runtime permissions to a Unity scene. Unity code fetches the running activity
 * through GetInstance, then calls the Is, IsUndefined and Ask methods for microphone, camera,
 * storage, photo and notification access. Each Ask call opens the system dialog under its own
 * request code. The answer comes back in onRequestPermissionsResult, which maps that code to an
 * allow/deny message pair and hands it to SendUnityAnswer for delivery to one named GameObject.
 * onCreate must run before any of these calls, because it sets the static instance and the context
 * they read.
 */
package dragon.virtual.pet.gamenative;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DragonActivity extends UnityPlayerActivity
{
    /**
     * Set in onCreate and never cleared here, so GetInstance returns null until the first
     * onCreate, and after that returns the most recently created activity.
     */
    private static DragonActivity s_activity = null;

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage; the callback names below
     * must match method names on that object's scripts.
     */
    private final String UnityListenerName = "SingletonGameObject_PermissionChecker";
    private final String UnityMicroAllowCallback = "OnMicroPermissionAllowed";
    private final String UnityMicroDenyCallback  = "OnMicroPermissionDenied";

    private final String UnityVideoAllowCallback = "OnCameraPermissionAllowed";
    private final String UnityVideoDenyCallback  = "OnCameraPermissionDenied";

    private final String UnityObbAllowCallback = "OnObbPermissionsAllowed";
    private final String UnityObbDenyCallback  = "OnObbPermissionsDenied";

    private final String UnityPhotoAllowCallback = "OnPhotoPermissionsAllowed";
    private final String UnityPhotoDenyCallback  = "OnPhotoPermissionsDenied";

    private final String UnityNotificationAllowCallback = "OnNotificationPermissionAllowed";
    private final String UnityNotificationDenyCallback  = "OnNotificationPermissionDenied";

    /**
     * Request codes tag each permission dialog so onRequestPermissionsResult can tell which answer
     * arrived; they must stay distinct, since the switch uses them as case labels.
     */
    private final int MicroPermiAskCode = 111;
    private final int VideoPermiAskCode = 112;
    private final int ObbPermiAskCode = 115;
    private final int PhotoPermiAskCode = 113;

    private final int GpsRequestAskCode = 201;
    private final int NotiPermiAskCode = 118;

    /**
     * Notifications need the runtime POST_NOTIFICATIONS permission from Android 13; older versions
     * have none, and the install-time ACCESS_NOTIFICATION_POLICY stands in.
     */
    private final String NotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.ACCESS_NOTIFICATION_POLICY;

    /**
     * Application context taken in onCreate and passed to PermissionChecker by every Is method, so
     * those checks only work after onCreate.
     */
    private Context m_appContext = null;

    /**
     * The log line shows whether the instance is still null, which reveals in logcat when Unity
     * asks before onCreate.
     */
    public static DragonActivity GetInstance()
    {
        Log.d("Unity", "Check s_activity: " + (s_activity == null));

        return s_activity;
    }

    public boolean IsMicroPermission()
    {
        int permissionState = PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.RECORD_AUDIO);

        return permissionState == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * True only after the user has denied once without choosing never-ask-again; it is false both
     * before the first request and after a permanent denial, so combined with IsMicroPermission it
     * lets Unity choose between AskMicroPermission and OpenSettings.
     */
    public boolean IsMicroPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
    }


    /**
     * The answer is asynchronous: the caller learns it only through the OnMicro messages sent from
     * onRequestPermissionsResult.
     */
    public void AskMicroPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MicroPermiAskCode);
    }

    public boolean IsNotificationPermission()
    {
        int permissionState = PermissionChecker.checkSelfPermission(m_appContext, NotificationPermission);

        return permissionState == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsNotificationPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, NotificationPermission);
    }


    public void AskNotificationPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{NotificationPermission}, NotiPermiAskCode);
    }

    public boolean IsVideoPermission()
    {
        int permissionState = PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.CAMERA);

        return permissionState == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsVideoPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
    }


    public void AskVideoPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, VideoPermiAskCode);
    }

    /**
     * The Obb methods check READ_EXTERNAL_STORAGE and the Photo methods WRITE_EXTERNAL_STORAGE,
     * following the same check, rationale and ask pattern as the microphone methods.
     */
    public boolean IsObbPermission()
    {
        int permissionState = PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        return permissionState == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsObbPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void AskObbPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ObbPermiAskCode);
    }

    public boolean IsPhotoPermission()
    {
        int permissionState = PermissionChecker.checkSelfPermission(m_appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionState == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsPhotoPermissionUndefined()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void AskPhotoPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PhotoPermiAskCode);
    }

    /**
     * Opens this app's system details screen, the way back to a permission after a permanent
     * denial. NEW_TASK is needed because the intent is started from the application context rather
     * than the activity, and NO_HISTORY with EXCLUDE_FROM_RECENTS keeps the settings screen out of
     * the back stack and the recents list.
     */
    public void OpenSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Started through the static helper below, which logs the call before starting the
        // activity.
        DragonActivity.safedkStartActivity(m_appContext, intent);

        Log("Open settings");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log("onRequestPermissionsResult '" + requestCode +"'");
        // A request code with no case falls to default and sends nothing, so Unity gets no
        // callback for it; code 114 uses literal location message names rather than fields.
        switch(requestCode)
        {
            case MicroPermiAskCode:
                SendUnityAnswer(grantResults, UnityMicroAllowCallback, UnityMicroDenyCallback);
                break;
            case VideoPermiAskCode:
                SendUnityAnswer(grantResults, UnityVideoAllowCallback, UnityVideoDenyCallback);
                break;
            case PhotoPermiAskCode:
                SendUnityAnswer(grantResults, UnityPhotoAllowCallback, UnityPhotoDenyCallback);
                break;
            case 114:
                SendUnityAnswer(grantResults, "OnLocationPermissionsAllowed", "OnLocationPermissionsDenied");
                break;
            case ObbPermiAskCode:
                SendUnityAnswer(grantResults, UnityObbAllowCallback, UnityObbDenyCallback);
                break;
            case NotiPermiAskCode:
                SendUnityAnswer(grantResults, UnityNotificationAllowCallback, UnityNotificationDenyCallback);
                break;
            default:
                break;
        }
    }

    public void onConnectionSuspended(int i) {
        Log("Google service suspended[" + i + "]");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        s_activity = this;
        m_appContext = this.getApplicationContext();
        Log("onCreate called!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log("OnActivityResult '" + requestCode +"' result code '" + resultCode + "'");
        if (requestCode == GpsRequestAskCode) {
            if (resultCode == RESULT_CANCELED) {
                UnityPlayer.UnitySendMessage(UnityListenerName, "OnLocationSettingsDeny", "");
            } else { // Location settings changed
                UnityPlayer.UnitySendMessage(UnityListenerName, "OnLocationSettingsAllow", "");
            }
        }
    }

    private void Log(String message)
    {
        Log.d("DragonActivity", message);
    }

     /**
      * Only the first grant result is read, because each Ask method requests a single permission.
      * An empty array, which Android delivers when the request is interrupted, counts as a denial,
      * so every handled code still gets exactly one answer.
      */
     private void SendUnityAnswer(int[] grantResults, String allowMessage, String denyMessage)
     {
         if(grantResults.length > 0)
         {
             if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
             {
                 UnityPlayer.UnitySendMessage(UnityListenerName, allowMessage, "");
             }
             else
             {
                 UnityPlayer.UnitySendMessage(UnityListenerName, denyMessage, "");
             }
         }
         else
         {
             UnityPlayer.UnitySendMessage(UnityListenerName, denyMessage, "");
         }
     }

    /**
     * Logs through the imported Logger first, then starts the intent on the given context; a null
     * intent returns after the log line and starts nothing.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
        {
            return;
        }
        
        
        context.startActivity(intent);
    }
}

package app.base;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brivirel.incalib.SettingsActivity;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * General class with frequently-used functions.
 */
public abstract class AppUtils
{
/**
 * Shows or hides the action bar.
 */
@SuppressWarnings("all")
    // disable warnings for this method
public static void setActionBarShown(AppCompatActivity activity,
                                     boolean show)
{
    // A null activity or a missing action bar is silently ignored.
    if (activity == null)
        return;

    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null)
        return;

    if (show == true)
        actionBar.show();
    else
        actionBar.hide();
}


/**
 * Plays the default click sound.
 */
public static void playClickSound(Context context)
{
    playSound(context, Sounds.clickSound);
}


/**
 * Hides permanent menu keys on devices that have them (typically phones).
 */
public static void disablePermanentMenuKey(
        Context context)
{
    // This uses reflection on a private framework field. If the field is absent or not accessible,
    // the exception is swallowed and nothing changes.
    try {
        ViewConfiguration config = ViewConfiguration.get(context);
        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        if (menuKeyField != null) {
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        }
    }
    catch (Exception e) {
        // Ignore
    }
}

/**
 * Opens the settings screen.
 */
public static void openSettings(Activity callingActivity, int requestCode, String preferenceTitle, String preferenceName, int preferenceResourceID)
{
    Intent myIntent = new Intent(callingActivity.getApplicationContext(), SettingsActivity.class);

    Bundle myBundle = new Bundle();
    myBundle.putString("prefname", preferenceName);
    myBundle.putString("preftitle", preferenceTitle);
    myBundle.putInt("prefresid", preferenceResourceID);

    myIntent.putExtra("settingsbundle", myBundle);
    callingActivity.startActivityForResult(myIntent, requestCode);
}


/**
 * Returns the device's serial number, in a cross-version compatible manner.
 */
public static String getDeviceSerial(Context context)
{
    String serialNumber;

    // An undocumented way of getting the device serial number.
    try {
        Class<?> c = Class.forName("android.os.SystemProperties");
        java.lang.reflect.Method get = c.getMethod("get", String.class, String.class);

        // "unknown" is passed as the default, so it is checked below together with null and empty.
        serialNumber = (String)(get.invoke(c, "ro.serialno", "unknown"));
    } catch (Exception ignored) {
        serialNumber = null;
    }

    // Try the Settings
    if ((serialNumber == null) || (serialNumber.length() == 0) || serialNumber.equalsIgnoreCase("unknown")) {
        //getting from Settings
        serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Fall back to the build serial number
    if ((serialNumber == null) || (serialNumber.length() == 0)) {
        // The way to obtain the device serial number depends on the Android version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)  // Pre-Oreo
            serialNumber = Build.SERIAL;
        else {  // Oreo and later
            // Without the permission, a request is only made and the method returns null this
            // time. The caller has to ask again after the permission is granted. The request is
            // made only when the context is an Activity.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Activity activity = (context instanceof Activity) ? (Activity) context : null;
                if (activity != null)
                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 326940);
            }
            else {
                // This is reached only on Oreo and later, with READ_PHONE_STATE granted.
                serialNumber = Build.getSerial();
            }
        }
    }

    return serialNumber;
}

/**
 * Converts a string of hexadecimal characters into a byte array.
 */
public static byte[] hexToBytes(String hexData)
{
    if (hexData == null) return null;
    // An odd length drops the last character: "abc" gives the single byte 0xAB. Input shorter than
    // two characters returns null.
    byte[] bytes = new byte[hexData.length() / 2];
    if (bytes.length <= 0) return null;

    for (int i = 0; i < bytes.length; i++) {
        int index = i * 2;
        // Character.digit returns -1 for a character that is not hex and throws nothing, so such
        // input yields a byte without an exception. Example: "1F" gives (1 << 4) + 15 = 31.
        int v = (Character.digit(hexData.charAt(index), 16) << 4) + Character.digit(hexData.charAt(index + 1), 16);
        bytes[i] = (byte) v;
    }

    return bytes;
}


/**
 * Hides the currently shown soft keyboard, if any.
 */
public static void hideKeyboard(View triggerView)
{
    if (triggerView == null) return;    // cannot get anything from 'triggerView'
    InputMethodManager imm = (InputMethodManager) triggerView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    // The window token is null when the view is detached. No keyboard is hidden then.
    imm.hideSoftInputFromWindow(triggerView.getWindowToken(), 0);
}


/**
 * Plays the specified sound resource.
 */
public static void playSound(Context context, int soundResourceId)
{
    MediaPlayer mp = MediaPlayer.create(context, soundResourceId);

    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The player is released on completion and no reference is kept, so the player is only
            // freed if playback finishes.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    });
    // create() returns the player already prepared, so it starts here.
    mp.start();
}


/**
 * Sets up the action bar and shows the app version in it.
 */
@SuppressWarnings("all")  // disables warnings
public static void setupToolbar(AppCompatActivity activity, int sideImageResource)
{
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null)
        return;

    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    // A negative resource means no side image, for example -1.
    if (sideImageResource >= 0) {
        actionBar.setLogo(sideImageResource);
    }
    try {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The first value and the version name are joined by one space, for example "Title 1.2". A
        // lookup failure only logs, and the text is left unchanged.
        Object[] objs = {actionBar.getTitle().toString(), pInfo.versionName};
        actionBar.setTitle(new MessageFormat("{0} {1}").format(objs));
    } catch (Exception e) {
        e.printStackTrace();
    }
}


/**
 * Shows the specified resource string as a toast message.
 */
public static void showToastRes(Context context, int stringResourceId)
{
    showToast(context, context.getResources().getString(stringResourceId));
}


/**
 * Shows the specified message as a toast message. Thread-impervious.
 */
public static void showToast(final Context context, final String message)
{
    try {
        // Posting to the main looper lets this be called from any thread, because a Toast needs a
        // looper thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Wakes up the device.
 */
public static void wakeUpDevice(Context context)
{
    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("KioskKeyguardLock");
    kl.disableKeyguard();
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE, "KioskWakeLock");
    // The lock is held for only 50 ms. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
    // acquired, and ON_AFTER_RELEASE keeps it lit briefly after release.
    wl.acquire();
    try {
        Thread.sleep(50);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    wl.release();
}

}

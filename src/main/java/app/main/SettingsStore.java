package app.main;

import app.base.BasePreferences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brivirel.iseira.AlarmReceiver;
import com.brivirel.iseira.iSeiraMainActivity;

/**
 * Singleton class to store the settings of the app.
 */
public class SettingsStore extends BasePreferences
{
// Singleton instance and other data
private static SettingsStore instance;
private iSeiraMainActivity activity;
/**
 * The flag lives only in memory, so it resets to false when the process restarts.
 */
private boolean alarmSet = false;           // true whether the AlarmManager alarm is set
private PendingIntent alarmIntent = null;   // the intent to use whether the alarm is set

// In-memory preference values. <p> These values are only available after a successful call to class obtained using @getInstance.
public int pollIntervalSeconds;            // poll time interval in seconds
public int retryCount;                     // number of retries
public boolean soundEnabled;               // true if sounds are enabled, false otherwise
public boolean vibrateEnabled;             // true if vibration is enabled, false otherwise
public String serverAddress;               // the server address, if set
public String serverName;                  // the server name, if any; used to re-connect to a Wi-Fi AP.
public int taskIntervalSeconds;            // interval in seconds used by the re-connection and keep-alive tasks

// Preference keys and default values
private String soundEnabledKey, vibrateEnabledKey, serverAddressKey, pollIntervalKey, retryCountKey, serverNameKey, taskIntervalKey;
private boolean soundEnabledDefault, vibrateEnabledDefault;
private String serverAddressDefault, serverNameDefault;
private int pollIntervalDefault, retryCountDefault, defaultTaskIntervalSeconds;


// Private constructor since this class follows the singleton pattern
private SettingsStore(Context context)
{
    super(context, "com.brivirel.iseira.settings");
}

/**
 * Not synchronized. Only the application context is kept, and later calls ignore their argument.
 */
public static SettingsStore getInstance(Context c) {
    if (instance == null) {
        instance = new SettingsStore(c.getApplicationContext());
        instance.setFirstUseKey("com.brivirel.iseira.firstUse");
        instance.initialize(c);
    }

    return instance;
}


@Override
protected void validate()
{
    // An editor is created only when a value needs correcting, so valid settings cause no write.
    // Each put below is reached only when the editor is non-null.
    SharedPreferences.Editor editor = (retryCount >= 1 && taskIntervalSeconds >= 5) ? null : preferences.edit();

    if (retryCount < 1) {   // force a positive retry count number
        retryCount = 1;
        // Numbers are stored as strings because loadValues reads them with getString and parseInt.
        editor.putString(retryCountKey, (Integer.valueOf(1)).toString());
    }

    if (taskIntervalSeconds < 5) {   // force 5 seconds or more
        taskIntervalSeconds = 5;
        editor.putString(taskIntervalKey, (Integer.valueOf(5)).toString());
    }

    if (editor != null)
        editor.commit();
}


@Override
protected void loadKeys()
{
    soundEnabledKey = resources.getString(2131755062);
    soundEnabledDefault = resources.getBoolean(2131034115);

    vibrateEnabledKey = resources.getString(2131755067);
    vibrateEnabledDefault = resources.getBoolean(2131034116);

    serverAddressKey = resources.getString(2131755068);
    serverAddressDefault = resources.getString(2131755061);

    pollIntervalKey = resources.getString(2131755066);
    pollIntervalDefault = resources.getInteger(2131361799);

    retryCountKey = resources.getString(2131755065);
    retryCountDefault = resources.getInteger(2131361798);

    serverNameKey = resources.getString(2131755064);
    serverNameDefault = resources.getString(2131755060);

    taskIntervalKey = resources.getString(2131755063);
    defaultTaskIntervalSeconds = resources.getInteger(2131361797);
}


@Override
public void loadValues()
{
    soundEnabled = preferences.getBoolean(soundEnabledKey, soundEnabledDefault);
    vibrateEnabled = preferences.getBoolean(vibrateEnabledKey, vibrateEnabledDefault);
    serverAddress = preferences.getString(serverAddressKey, serverAddressDefault);
    // Integer.parseInt throws NumberFormatException if a stored value is not numeric.
    pollIntervalSeconds = Integer.parseInt(preferences.getString(pollIntervalKey, (Integer.valueOf(pollIntervalDefault)).toString()));
    retryCount = Integer.parseInt(preferences.getString(retryCountKey, (Integer.valueOf(retryCountDefault)).toString()));
    serverName = preferences.getString(serverNameKey, serverNameDefault);
    taskIntervalSeconds = Integer.parseInt(preferences.getString(taskIntervalKey, (Integer.valueOf(defaultTaskIntervalSeconds)).toString()));
}


@Override
protected void writeDefaults(SharedPreferences.Editor ed)
{
    ed.putBoolean(soundEnabledKey, soundEnabledDefault);
    ed.putBoolean(vibrateEnabledKey, vibrateEnabledDefault);
    ed.putString(serverAddressKey, serverAddressDefault);
    ed.putString(pollIntervalKey, (Integer.valueOf(pollIntervalDefault)).toString());
    ed.putString(retryCountKey, (Integer.valueOf(retryCountDefault)).toString());
    ed.putString(serverNameKey, serverNameDefault);
    ed.putString(taskIntervalKey, (Integer.valueOf(defaultTaskIntervalSeconds)).toString());
}

/**
 * Obtains a reference to the pending alarm intent to use whether the alarm is running.
 */
public PendingIntent getAlarmIntent()
{
    if (alarmIntent == null) {
        Intent myIntent = new Intent(getContext(), AlarmReceiver.class);

        // Specification requirements differ between Android versions
        int flags =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT;
        // The intent is built once and cached. FLAG_CANCEL_CURRENT invalidates any earlier intent
        // with the same request code.
        alarmIntent = PendingIntent.getBroadcast(getContext(), 326940, myIntent, flags);
    }

    return alarmIntent;
}

public iSeiraMainActivity getActivity() {
    return activity;
}

/**
 * Gets a value indicating whether the AlarmManager alarm is set.
 */
public boolean isAlarmSet() {
    return alarmSet;
}

/**
 * Set the "calling" activity.
 */
public void setActivity(iSeiraMainActivity value) {
    activity = value;
}


/**
 * Sets a value indicating whether the AlarmManager alarm is set.
 */
public void setAlarmSet(boolean newValue) {
    // Only the in-memory flag changes here. Scheduling or cancelling the alarm is left to the
    // caller.
    alarmSet = newValue;
}

}

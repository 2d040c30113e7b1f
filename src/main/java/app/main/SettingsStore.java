package app.main;

import app.base.BasePreferences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brivirel.iseira.AlarmReceiver;
import com.brivirel.iseira.R;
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
public int role;                           // the role passed to the index page
public int position;                       // the position, which names the page's folder on the server
public boolean startOnBoot;                // true if the app starts after boot, false otherwise
public boolean secure;                     // true to reach the server over https, false for http
public String serverAddress;               // the server address, if set
public String networkName;                 // the Wi-Fi network name, if any; used to re-connect to a Wi-Fi AP.
public int taskIntervalSeconds;            // interval in seconds used by the re-connection and keep-alive tasks

// Preference keys and default values
private String startOnBootKey, secureKey, serverAddressKey, roleKey, positionKey, networkNameKey, taskIntervalKey;
private boolean startOnBootDefault, secureDefault;
private String serverAddressDefault, networkNameDefault;
private int roleDefault, positionDefault, defaultTaskIntervalSeconds;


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
    SharedPreferences.Editor editor = (position >= 1 && taskIntervalSeconds >= 5) ? null : preferences.edit();

    if (position < 1) {   // force a positive position
        position = 1;
        // Numbers are stored as strings because loadValues reads them with getString and parseInt.
        editor.putString(positionKey, (Integer.valueOf(1)).toString());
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
    startOnBootKey = resources.getString(R.string.pref_key_boot);
    startOnBootDefault = resources.getBoolean(R.bool.pref_default_boot);

    secureKey = resources.getString(R.string.pref_key_secure);
    secureDefault = resources.getBoolean(R.bool.pref_default_secure);

    serverAddressKey = resources.getString(R.string.pref_key_server);
    serverAddressDefault = resources.getString(R.string.pref_default_server);

    roleKey = resources.getString(R.string.pref_key_role);
    roleDefault = resources.getInteger(R.integer.pref_default_role_value);

    positionKey = resources.getString(R.string.pref_key_position);
    positionDefault = resources.getInteger(R.integer.pref_default_position);

    networkNameKey = resources.getString(R.string.pref_key_network);
    networkNameDefault = resources.getString(R.string.pref_default_network);

    taskIntervalKey = resources.getString(R.string.pref_key_netDelay);
    defaultTaskIntervalSeconds = resources.getInteger(R.integer.pref_default_netDelay);
}


@Override
public void loadValues()
{
    startOnBoot = preferences.getBoolean(startOnBootKey, startOnBootDefault);
    secure = preferences.getBoolean(secureKey, secureDefault);
    serverAddress = preferences.getString(serverAddressKey, serverAddressDefault);
    // Integer.parseInt throws NumberFormatException if a stored value is not numeric.
    role = Integer.parseInt(preferences.getString(roleKey, (Integer.valueOf(roleDefault)).toString()));
    position = Integer.parseInt(preferences.getString(positionKey, (Integer.valueOf(positionDefault)).toString()));
    networkName = preferences.getString(networkNameKey, networkNameDefault);
    taskIntervalSeconds = Integer.parseInt(preferences.getString(taskIntervalKey, (Integer.valueOf(defaultTaskIntervalSeconds)).toString()));
}


@Override
protected void writeDefaults(SharedPreferences.Editor ed)
{
    ed.putBoolean(startOnBootKey, startOnBootDefault);
    ed.putBoolean(secureKey, secureDefault);
    ed.putString(serverAddressKey, serverAddressDefault);
    ed.putString(roleKey, (Integer.valueOf(roleDefault)).toString());
    ed.putString(positionKey, (Integer.valueOf(positionDefault)).toString());
    ed.putString(networkNameKey, networkNameDefault);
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

package app.main;

import app.base.AppUtils;
import app.base.BaseFragment;
import app.base.FullscreenHelper;
import app.printer.PrinterConnection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.brivirel.iseira.R;
import com.brivirel.iseira.iSeiraMainActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that prints through the Citizen SDK and keeps the Wi-Fi connection alive.
 */
public class PrinterFragment extends BaseFragment<iSeiraMainActivity, Object>
{
private final String logTag = this.getClass().getSimpleName();
private ReconnectTask reconnectTask = null;

private KeepAliveTask keepAliveTask = null;

// Required empty public constructor
public PrinterFragment()
{
    super();
}

/**
 * Shared by fixDisplay and onResume. It hides the keyboard, then hides the bars after a 700 ms delay.
 */
Runnable fixDisplayRunnable = new Runnable() {
    @Override
    public void run() {
        AppUtils.hideKeyboard(mainView);
        FullscreenHelper.setImmersiveWithDelay(activity, false, 700);
    }
};

private PrinterConnection printer = null;


/**
 * Constructs and returns a properly-quoted SSID of the server (printer).
 *
 * @return The SSID or null.
 */
private String getPrinterSsid()
{
    if (activity == null)
        return null;
    SettingsStore settings = activity.getSettings();
    String ssid = settings.networkName;

    // Example: " Printer " becomes "\"Printer\"". The quotes match the quoted form that
    // WifiConfiguration.SSID is compared against below. A blank name yields null.
    if (ssid != null) {
        ssid = ssid.trim();
        if (!ssid.isEmpty())
            ssid = "\"" + ssid + "\"";
        else
            ssid = null;
    }

    return ssid;
}


/**
 * Use this factory method to create a new instance of this fragment
 * using the provided parameters.
 *
 * @return A new instance of fragment PrinterFragment.
 */
public static PrinterFragment newInstance()
{
    PrinterFragment fragment = new PrinterFragment();
    fragment.setLayoutId(R.layout.fragment_main);
    return fragment;
}


/**
 * Updates the menu items on the specified menu.
 */
private void updateMenu(Menu menu)
{
    String ssid = getPrinterSsid();
    // The Wi-Fi item is hidden when no server name is set or while a reconnect task is still
    // referenced.
    menu.findItem(R.id.menuitem_c_one_wifi).setVisible((ssid != null) && (reconnectTask == null));
}


/*
 * Handles menu clicks.
 * @param item The clicked menu item.
 *
 * @return boolean  Return false to allow normal menu processing to
 *          proceed, true to consume it here.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    int itemID = item.getItemId();

    if (itemID == R.id.menuitem_c_one_wifi) {
        startReconnectTask();
    }
    else if (itemID == R.id.menuitem_c_one_sleep) {
        sleep();
    }
    else if (itemID == R.id.menuitem_c_one_restart) {
        restart();
    }
    else {
        return super.onOptionsItemSelected(item);
    }

    return true;
}


/**
 * Updates the menu items.
 */
@Override
public void onPrepareOptionsMenu(Menu menu)
{
    super.onPrepareOptionsMenu(menu);
    updateMenu(menu);
}


/**
 * Sets up the fragment's view.
 * @param currentView The view to set up.
 */
@Override
protected void setupView(View currentView)
{
    super.setupView(currentView);

    activity.fixDisplayDelayed(700);
}


/**
 * Schedules a display fix shortly afterwards.
 */
@Override
public void onResume()
{
    super.onResume();

    // TimerTask runs on a timer thread, so the fix has to be posted to the UI thread. Each call
    // creates its own Timer, which ends its thread once the task has run.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
        @Override
        public void run() {
            activity.runOnUiThread(fixDisplayRunnable);
            timer.cancel();
        }
    }, 700);
}


/**
 * Prints Base64-encoded data.
 */
@JavascriptInterface
public synchronized void PrintCSMethod(String IpAddress, String data)
{
    PrintCSMethod(IpAddress, data, true);
}


/**
 * Sets the fragment's parameters.
 */
@Override
protected void setupParameters()
{
    primaryViewId = R.id.webView1;
    secondaryViewId = R.id.button1;
    containerId = R.id.framehost;
    optionEnabled = false;
    imageResourceId = -1;
    fragmentTag = "RootFragment";
}


/**
 * Configures the WIFI to enable connection with the specified SSID.
 */
public void reconnectWifi(AsyncTask context)
{
    try {
        String printerSsid = getPrinterSsid();
        if (printerSsid == null)
            return;

        WifiManager mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Turn on wifi and wait
        mWifiManager.setWifiEnabled(true);

        List<WifiConfiguration> list = null;

        // Try to obtain the current WIFI configuration list
        boolean done = false;

        // Waits until Wi-Fi is on and the configured list is non-null, because the list can be
        // null while Wi-Fi is starting. Only cancellation ends the loop otherwise.
        while (!done && !context.isCancelled()) {
            if (mWifiManager.isWifiEnabled()) {
                list = mWifiManager.getConfiguredNetworks();
                if (list != null) {
                    done = true;
                    continue;
                }
            }

            try {
                // Wait a little bit (200 milliseconds) before retrying
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } // end-while

        // When the task is not cancelled, the loop above has set list to a non-null value.
        if (!context.isCancelled()) {
            for (WifiConfiguration i : list) {
                if (context.isCancelled())
                    break;

                if (i.SSID != null && i.SSID.equals(printerSsid)) {
                    // Disconnect, enable the matching network exclusively, then reconnect, in that
                    // order. Only the first match is used.
                    mWifiManager.disconnect();
                    mWifiManager.enableNetwork(i.networkId, true);
                    mWifiManager.reconnect();
                    break;
                }
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}


/**
 * Tries to fix the display, i.e. make the virtual keyboard disappear and enter full screen.
 */
@JavascriptInterface
public void fixDisplay()
{
    // Make sure this service runs in the UI thread
    activity.runOnUiThread(fixDisplayRunnable);
}


/**
 * Clears the reference to the reconnect task.
 */
public synchronized void clearReconnectTask()
{
    reconnectTask = null;
}


/**
 * Tells the keep-alive task that there has been network activity in order for it to keep waiting.
 * <p> This method should be called by the web client periodically.
 */
@JavascriptInterface
public synchronized void keepAlive()
{
    if (keepAliveTask != null)
        keepAliveTask.touch();
}


/**
 * Starts the reconnect task unless it is already running. Retries if starting the task fails.
 */
public synchronized boolean startReconnect(boolean andStartAlarm)
{
    // synchronized, so menu, click and JavaScript calls start at most one task at a time.
    if ((reconnectTask == null) && (activity != null)) {
        boolean done = false;

        // Retries without limit until executeOnExecutor does not throw. The field is cleared after
        // each failure.
        while (!done) {
            try {
                reconnectTask = new ReconnectTask(this);
                reconnectTask.startAlarmOnFinish = andStartAlarm;
                SettingsStore settings = activity.getSettings();
                reconnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settings.taskIntervalSeconds);
                done = true;
            } catch (Exception e) {
                reconnectTask = null;
                e.printStackTrace();
            }
        }

        // The task was started
        return true;
    }
    else
        return false;
}


/**
 * Called when a view is clicked.
 */
@Override
public void onClick(View view)
{
    startReconnectTask();
}


/**
 * Restarts the application.
 */
@JavascriptInterface
public void restart()
{
    // Each call schedules through its own scheduler, so a sleep that follows cannot change it.
    SleepScheduler sleepScheduler = new SleepScheduler();
    sleepScheduler.setBringToFront(true);
    activity.runOnUiThread(sleepScheduler);
}


/**
 * Sends the specified binary data to the printer connected to this device using the Citizen SDK.
 */
@JavascriptInterface
synchronized public void sdkCitizenPrint(byte[] data)
{
    // Create a new Printer object to communicate with the printer
    if (printer == null) {
        printer = new PrinterConnection();
    }

    // The context is set again before each print. The same connection object is reused across
    // calls.
    printer.setContext(getAppContext());

    // Connect to printer
    int resultCode = printer.connect(3, null);

    // 0 means the connection succeeded. Any other code is only logged.
    if (resultCode == 0) {
        // Send data to the printer
        printer.printData(data);

        // Disconnect when done
        printer.disconnect();
    }
    else {
        // There was a problem connecting
        Log.e(logTag, "Connect or Printer Error : " + resultCode);
    }
}


/**
 * Sends the app to the background with the default wake-up delay.
 */
@JavascriptInterface
public void sleep()
{
    // Default operation: sleep with the default number of seconds.
    sleep(0);
}


/**
 * Sends the app to the background and schedules the alarm, unless the alarm is already set.
 */
@JavascriptInterface
public void sleep(int seconds)
{
    Log.d(logTag, "sleep(" + seconds + ") called");
    // While the alarm flag is set, sleep requests do nothing at all, including moving the app to
    // the back.
    if (SettingsStore.getInstance(getHostContext()).isAlarmSet()) {
        Log.d(logTag, "but will be skipped");
    }
    else {
        SleepScheduler sleepScheduler = new SleepScheduler();
        sleepScheduler.setSeconds(seconds);
        sleepScheduler.setBringToFront(false);
        activity.runOnUiThread(sleepScheduler);
    }
}


/**
 * Start up the keep-alive task if not yet running.
 */
@JavascriptInterface
public synchronized void startKeepAliveTask()
{
    if (keepAliveTask == null) {
        // Activate the keep-alive checker as a background task
        keepAliveTask = new KeepAliveTask(this);
        SettingsStore settings = activity.getSettings();
        keepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settings.taskIntervalSeconds);
    }
}


/**
 * Starts the reconnect task.
 */
@SuppressWarnings("UnusedReturnValue")
@JavascriptInterface
public boolean startReconnectTask()
{
    return startReconnect(false);
}


/**
 * Stops the keep-alive task if running.
 */
@JavascriptInterface
public synchronized void stopKeepAliveTask()
{
    if (keepAliveTask != null) {
        // cancel(true) interrupts the sleep in the loop, and isCancelled then ends the loop.
        keepAliveTask.cancel(true);
        keepAliveTask = null;
    }
}


/**
 * Cancels the reconnect task if it is running.
 */
@JavascriptInterface
public synchronized void stopReconnectTask()
{
    if (reconnectTask != null) {
        // The reference stays set until finishReconnect runs, so startReconnect refuses to start a
        // new task until then.
        reconnectTask.cancel(true);
    }
}


@Override
public void onDestroy()
{
    // Both tasks are cancelled before the superclass teardown runs.
    stopReconnectTask();
    stopKeepAliveTask();

    super.onDestroy();
}


/**
 * Sends the specified data to the printer connected to this device.
 */
@JavascriptInterface
synchronized public void PrintCSMethod(String IpAddress, String data, boolean isBase64)
{
    byte[] bData;

    // Adjust processing depending on the data encoding
    if (isBase64) {
        // Base64.decode throws IllegalArgumentException on malformed input. hexToBytes returns
        // null for input shorter than two characters.
        bData = Base64.decode(data, Base64.DEFAULT);
    }
    else {
        bData = AppUtils.hexToBytes(data);
    }

    if (bData == null)    // invalid data
        return;

    sdkCitizenPrint(bData);
}

// Helper class to schedule the sleep/restart task
private class SleepScheduler implements Runnable
{
    private final int immediateDelayMs = 300;        // delay in milliseconds before proceeding with immediate restart
    private final int defaultSeconds = 2 * 60;    // default number of seconds to schedule the sleep
    private final int minSeconds = 10;            // minimum number of seconds to sleep before re-running the app
    private boolean bringToFront = false;            // true whether to immediately schedule bring-to-front, false to sleep.
    private int seconds = defaultSeconds;            // number of seconds to sleep

    /**
     * Sets the sleep time in seconds. If the seconds are less than #minSeconds, the default is used instead.
     */
    public void setSeconds(int seconds)
    {
        // Example: 5 becomes 120. The 0 passed by sleep() also gives the 120 s default.
        this.seconds = (seconds < minSeconds) ? defaultSeconds : seconds;
    }

    /**
     * Sets whether to restart the application or sleep in power-saving mode
     */
    public void setBringToFront(boolean newValue)
    {
        this.bringToFront = newValue;
    }

    @Override
    public void run()
    {
        // A restart waits 300 ms. A sleep waits seconds * 1000 ms, for example 120 s gives 120000
        // ms.
        int timeDelay = (bringToFront) ? immediateDelayMs : (seconds * 1000);
        SettingsStore settings = activity.getSettings();
        // A restart ignores the alarm flag. A sleep schedules the alarm only when none is marked
        // as set.
        boolean alarmExists = !bringToFront && settings.isAlarmSet();
        Context context = null;
        AlarmManager alarmManager = null;

        if (bringToFront || !alarmExists) {
            context = PrinterFragment.this.getHostContext();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if (bringToFront) {
            Intent mStartActivity = new Intent(context, activity.getClass());
            int mPendingIntentId = 326940;

            // FLAG_CANCEL_CURRENT replaces any earlier restart intent that has the same request
            // code.
            int flags =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT;

            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, flags);
            // This is a one-shot alarm. The app exits right away and the alarm relaunches the
            // activity.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeDelay, mPendingIntent);

            // And finally exit and wait for the alarm manager to pick up
            activity.exit();
        }
        else {
            // Start the alarm now
            if (!alarmExists) {
                PendingIntent alarmIntent = settings.getAlarmIntent();
                // The repeat interval equals the first delay. The flag set next stops later sleeps
                // from scheduling it again.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeDelay, timeDelay, alarmIntent);
                settings.setAlarmSet(true);
            }

            // And send the application to sleep.
            activity.moveTaskToBack(true);
        }
    }
}

}

package app.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivirel.iseira.AlarmService;

// A background task that runs and establishes WIFI connection with server if user requests it
public class ReconnectTask extends AsyncTask<Integer, Void, Void>
{
public boolean startAlarmOnFinish;    // true to also start the alarm when finishing
PrinterFragment owner;                // the calling fragment to attach to and perform a wifi reconnection.

/**
 * Constructor from parent object.
 */
public ReconnectTask(PrinterFragment caller)
{
    super();
    owner = caller;
}


/**
 * The body of the task.
 *
 * @param params One parameter, possibly absent: the delay in seconds
 * @return Void must be null/nothing
 */
@Override
protected Void doInBackground(Integer... params)
{
    int delaySeconds = (params.length > 0) ? params[0] : 5;

    // Reconnect to the wifi AP.
    // reconnectWifi waits for Wi-Fi, so it runs here in the background, not on the UI thread
    if (owner != null) {
        try {
            // reconnectWifi polls this task's isCancelled to end its own waiting loop.
            owner.reconnectWifi(ReconnectTask.this);
        }
        catch (Exception e) {
            // Success cannot be reported here
            e.printStackTrace();
        }
    }

    // Wait for the given number of seconds unless cancelled.
    int checkInterval = 200;
    int delay = 0;
    // Converted to milliseconds. Example: 5 s becomes 5000 ms, which is 25 checks of 200 ms.
    delaySeconds *= 1000;

    try {
        while (!isCancelled() && (delay < delaySeconds)) {
            Thread.sleep(checkInterval);
            delay += checkInterval;
        }
    }
    catch (InterruptedException e) {
        // cancel(true) interrupts the sleep and ends the wait early. The alarm step below still
        // runs.
        e.printStackTrace();
    }

    // Start the alarm
    if (startAlarmOnFinish) {
        // The alarm work is enqueued from the background thread after the wait.
        Context context = owner.getHostContext();
        AlarmService.enqueueWork(context, new Intent(context, AlarmService.class));
    }

    return null;
}


/**
 * Called after the task has finished. Performs clean-up tasks.
 * @param result The result of the background task.
 */
protected void finishReconnect(Void result)
{
    // This runs only on normal completion. AsyncTask calls onCancelled instead after a cancel, so
    // the owner then keeps its task reference.
    super.onPostExecute(result);
    if (owner != null) {
        // Release the reference to myself
        owner.clearReconnectTask();

        owner.refresh();
    }
}


/**
 * Called before the task starts executing.
 */
@Override
protected void onPreExecute()
{
    super.onPreExecute();
    if (owner != null) {
        // This runs on the UI thread before doInBackground starts.
        owner.setBusy(true);
    }
}

/**
 * @param result The result to send to the main thread.
 */
@Override
protected void onPostExecute(Void result)
{
    finishReconnect(result);
}

}

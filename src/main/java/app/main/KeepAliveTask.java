package app.main;

import android.os.AsyncTask;

import java.util.Calendar;

// A background task that refreshes the owner when no activity has been reported for too long.
public class KeepAliveTask extends AsyncTask<Integer, Void, Void>
{
/**
 * 0 means no activity since the last refresh, or none yet.
 */
private long lastActivityTime;            // time the last activity occurred, in milliseconds from midnight
PrinterFragment owner;            // the calling fragment
private final long oneDay = 1000 * 60 * 60 * 24;    // one day in milliseconds


/**
 * Constructor from parent object.
 */
public KeepAliveTask(PrinterFragment caller)
{
    super();
    owner = caller;
}


/**
 * Get the most-recent activity time since midnight. Thread-safe.
 */
private synchronized long getLastActivityTime()
{
    return lastActivityTime;
}


/**
 * Get the time of day, expressed as milliseconds from midnight.
 */
private long getTimeOfDayMillis()
{
    Calendar now = Calendar.getInstance();
    long midnight = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
    // The local offset is added to UTC milliseconds, then the result is taken modulo one day. For
    // example, 00:00:05 local time gives 5000. doInBackground takes its delta modulo one day too,
    // so a silence across midnight still counts.
    return (now.getTimeInMillis() + midnight) % oneDay;
}


/**
 * Update the most-recent activity time, expressed as milliseconds from midnight. Thread-safe.
 */
private synchronized void setLastActivityTime(long newValue)
{
    lastActivityTime = newValue;
}


/**
 * The body of the task.
 *
 * @param params One parameter, possibly absent: the interval in seconds
 * @return Void must be null/nothing
 */
@Override
protected Void doInBackground(Integer... params)
{
    // The interval in seconds defaults to 5 when no parameter is given.
    int delaySeconds = (params.length > 0) ? params[0] : 5;

    // Enter the keep-alive loop
    long lastActivity;
    int idleCount = 0;
    final int markInactiveCount = 5;

    while (!isCancelled()) {
        // Refresh the owner if too much time has passed since the last activity
        if (owner != null) {
            lastActivity = getLastActivityTime();
            // Once idleCount exceeds five, one pass is skipped and the count starts again.
            if ((lastActivity <= 0) || (idleCount > markInactiveCount)) {
                idleCount = (idleCount > markInactiveCount) ? 0 : idleCount + 1;
            }
            else {
                idleCount = 0;

                long delta = (getTimeOfDayMillis() - lastActivity + oneDay) % oneDay;
                // Example: a 5 s interval gives a threshold of 10000 ms.
                if (delta >= delaySeconds * 2000)  {  // twice the interval, to leave some slack
                    // The refresh is posted to the UI thread. Until it clears the time, each 200
                    // ms pass may post another refresh.
                    owner.getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            // Reset the last activity time before refreshing
                            setLastActivityTime(0);

                            owner.refresh();
                        }
                    });
                }
            }
        }

        // Wait a bit
        try {
            Thread.sleep(200);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    return null;
}


/**
 * Updates the most-recent activity time. Thread-safe.
 */
public void touch()
{
    setLastActivityTime(getTimeOfDayMillis());
}

}

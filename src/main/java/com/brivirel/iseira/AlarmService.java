/*
 * Runs the alarm job on a background worker. It plays a doorbell sound and then, if SettingsStore
 * holds a registered main activity, reads one status line from that activity's action URL. When
 * that line trims to OK:0, it cancels the stored alarm and sets a one-shot markWakeup broadcast
 * about two seconds later, so AlarmReceiver clears the alarm-set flag. It then restarts the
 * activity's fragment. With no registered activity, it launches the activity and skips the fetch.
 */
package com.brivirel.iseira;

import app.base.AppUtils;
import app.main.SettingsStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmService extends JobIntentService {
    private final String TAG = getClass().getSimpleName();

    /**
     * Returns the first line of the response body, or null if the URL cannot be built or the
     * request or read fails. Opening a connection does not send the request; getInputStream does,
     * so network errors land in the second catch, which also asks the activity to reconnect.
     */
    private String fetchStatus(iSeiraMainActivity activity) {
        HttpURLConnection connection = null;
        InputStreamReader isr = null;
        InputStream is = null;
        BufferedReader br = null;
        String statusResponse = null;

        try {
            URL url = new URL(activity.getActionUrl());
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            ex.printStackTrace();
            return statusResponse;
        }

        try {
            is = connection.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            statusResponse = br.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            activity.setAlarmEnabled(true);
        } finally {
            // Closes run from the outer reader inward, each in its own try so that one failed
            // close still lets the rest run; disconnect comes last.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return statusResponse;
    }

    /**
     * JobIntentService needs a distinct id per service class; BootService uses 1.
     */
    private static final int JOB_ID = 2;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AlarmService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The extra only changes the log wording; the work that follows is the same either way.
        boolean fromRecv = intent != null && intent.getBooleanExtra("fromRecv", false);

        SettingsStore store = SettingsStore.getInstance(this);

        try {
            Log.d(TAG, "Service called" + (fromRecv ? " from receiver" : " from task"));

            // The sound plays before anything else, so it sounds even if the status check fails.
            // Released once the sound has played to its end, which can be after this job.
            AppUtils.playSound(this, R.raw.doorbell);

            if(intent != null) {
                iSeiraMainActivity activity = store.getActivity();
                // With no live activity there is no action URL to query, so this run only opens
                // the activity and ends.
                if(activity == null) {
                    iSeiraMainActivity.start(getApplicationContext());
                } else {
                    // Blocking
                    String statusResponse = fetchStatus(activity);
                    Log.d(TAG, "Response: " + statusResponse);
                    // Only a first line equal to OK:0 after trimming takes the wakeup path; null,
                    // empty or any other text leaves the alarm as it is.
                    if(statusResponse != null && ! statusResponse.isEmpty() && statusResponse.trim().contentEquals("OK:0")) {

                        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        // Cancels the alarm whose PendingIntent SettingsStore holds, so it does
                        // not fire again.
                        am.cancel(store.getAlarmIntent());

                        Intent i = new Intent(this, AlarmReceiver.class);
                        i.putExtra("markWakeup", true);

                        // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with this
                        // request code; FLAG_IMMUTABLE is added only from API 23 on.
                        PendingIntent intentDelay = PendingIntent.getBroadcast(this,
                                326941, i,
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                                        PendingIntent.FLAG_CANCEL_CURRENT
                        );

                        // Fires once on the wall clock 2000 ms from now and wakes the device if it
                        // is asleep; AlarmReceiver then clears the alarm-set flag.
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, intentDelay);

                        // This call runs on the job's background thread.
                        activity.restartService();
                        Log.d(TAG, "Started activity");
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            Log.d(TAG, "Exiting normally");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass call still queues the intent; START_STICKY asks the system to recreate
        // the service if it is killed while started.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
}

/*
 * Handles alarm broadcasts two ways. A broadcast carrying markWakeup only clears the stored
 * alarm-set flag. Any other broadcast hands the work to AlarmService with fromRecv set, so the
 * network check runs off the receiver.
 */
package com.brivirel.iseira;

import app.main.SettingsStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receiver Called");

        // A missing extra defaults to false, so an ordinary alarm broadcast takes the service
        // branch.
        boolean wakeup = intent.getBooleanExtra("markWakeup", false);
        if(wakeup) {
            SettingsStore store = SettingsStore.getInstance(context);
            store.setAlarmSet(false);
        } else {
            Intent i = new Intent(context, AlarmService.class);
            i.putExtra("fromRecv", true);
            AlarmService.enqueueWork(context, i);
        }
    }
}

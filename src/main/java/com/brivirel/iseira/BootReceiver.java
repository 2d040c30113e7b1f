/*
 * Starts BootService at most once per process and shows a boot toast first; the static
 * alreadyStarted flag drops repeat broadcasts.
 */
package com.brivirel.iseira;

import app.base.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    static boolean alreadyStarted = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean shouldStart = false;
        // Locking the shared application context makes the check and the set one step across
        // receiver instances.
        synchronized(context.getApplicationContext()) {
            if(! alreadyStarted) {
                alreadyStarted = shouldStart = true;
            }
        }
        if(shouldStart) {
            AppUtils.showToastRes(context, R.string.boot_msg);
            BootService.enqueueWork(context, new Intent(context, BootService.class));
        }
    }
}

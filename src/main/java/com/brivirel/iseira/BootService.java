/*
 * Job run after boot that opens iSeiraMainActivity and shows a booting toast; BootReceiver
 * enqueues it under job id 1.
 */
package com.brivirel.iseira;

import app.base.AppUtils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class BootService extends JobIntentService {
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BootService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Intent i = new Intent(this, iSeiraMainActivity.class);
        // A service has no activity task of its own, so the activity must start in a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        AppUtils.showToast(this, getString(R.string.booting_msg));
    }
}

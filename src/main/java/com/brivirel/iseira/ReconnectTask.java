package com.brivirel.iseira;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Asks the fragment to rejoin Wi-Fi, waits the network delay, then optionally starts AlarmService.
 */
public class ReconnectTask extends AsyncTask<Integer, Void, Void> {
	private static final int DELAY_STEP = 200 /* ms */;
	private static final int DELAY_RPS = 5; /* seconds */
	RootFragment root;
	public boolean runService;
	
	public ReconnectTask(RootFragment root) {
		this.root = root;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Passes true before the attempt; the plain refresh runs on completion.
		if (root != null)
			root.refresh(true);
	}
		
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (root != null) {
			// Releases the slot so startReconnectTask can run another task.
			root.clearTask();
			root.refresh();
		}
	}

	@Override
	protected Void doInBackground(Integer... params) {
		int delay = DELAY_RPS;
		int timer = 0;
		if (params.length > 0)
			delay = params[0];
		// Seconds to milliseconds; 5 waits up to 5000 ms in 200 ms steps.
		delay *= 1000;
		if (root != null)
			try {
				// TryToReconnect polls and sleeps until Wi-Fi is ready or this task is cancelled,
				// so it runs here in the background, not on the UI thread.
				root.TryToReconnect(ReconnectTask.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		try {
			while (!isCancelled() && timer < delay) {
				Thread.sleep(DELAY_STEP);
				timer += DELAY_STEP;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs even when cancelled; root must be non-null here.
		if (runService) {
			Context c = root.getAppContext();
			Intent i = new Intent(c, AlarmService.class);
			AlarmService.enqueueWork(c, i);
		}
		return (null);
	}
}

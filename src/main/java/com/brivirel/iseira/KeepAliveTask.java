/*
 * Background watchdog for a page's heartbeat. keepAlive stamps the milliseconds since local
 * midnight, and every 200 ms the loop measures the time since that stamp. Once the gap reaches
 * twice netDelay seconds, it clears the stamp on the UI thread and refreshes the fragment. A stamp
 * of 0 means disarmed. The stamp is shared between threads through synchronized accessors.
 */
package com.brivirel.iseira;

import android.os.AsyncTask;

import java.util.Calendar;

public class KeepAliveTask extends AsyncTask<Integer, Void, Void> {
	private static final int DELAY_STEP = 200 /* ms */;
	private static final int DELAY_RPS = 5; /* seconds */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	private long mLastSeenAlive;
	RootFragment root;
	
	public KeepAliveTask(RootFragment root) {
		this.root = root;
	}
	
	private long getTimeInMillis() {
		Calendar rightNow = Calendar.getInstance();
		// Adding the zone and DST offsets makes the modulo count from local midnight, not UTC
		// midnight.
		long offset = rightNow.get(Calendar.ZONE_OFFSET) +         rightNow.get(Calendar.DST_OFFSET); // adjust to local time zone
		// Milliseconds since local midnight; it wraps to 0 at midnight, so the gap is taken modulo
		// one day.
		return ( (rightNow.getTimeInMillis() + offset) % ONE_DAY );
	}
	
	@Override
	protected Void doInBackground(Integer... params) {
		int netDelay = DELAY_RPS;
		int timeoutCounter = 0;
		// The optional first parameter is the network delay in seconds; without it, 5 is used.
		if (params.length > 0)
			netDelay = params[0];
		while (!isCancelled()) {
			if (root != null) {
				final long lastSeenAlive = getLastSeenAlive();
				final boolean bLastSeenAlive = (lastSeenAlive > 0l);
				if (bLastSeenAlive && timeoutCounter <= DELAY_RPS) {
					long now = getTimeInMillis();
					// Adding ONE_DAY handles the midnight wrap. With netDelay 5 the threshold is
					// 10000 ms: a stamp of 86395000 and now 5000 give
					// (5000-86395000+86400000)%86400000 = 10000, so it fires.
					if ((now - lastSeenAlive + ONE_DAY) % ONE_DAY >= netDelay*2*1000) {
						root.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								// Disarming means a single missed heartbeat causes one refresh,
								// not one every step, until the next keepAlive.
								setLastSeenAlive(0l);
								root.refresh();
							}
						});
					}
					timeoutCounter = 0;
				} else timeoutCounter = (timeoutCounter > DELAY_RPS) ? 0 : timeoutCounter + 1;
			}
			try {
				Thread.sleep(DELAY_STEP);
			} catch (InterruptedException e) {
				// cancel(true) interrupts the sleep; the loop then sees isCancelled and exits.
				e.printStackTrace();
			}
		}
		return (null);
	}

	public void keepAlive() {
		setLastSeenAlive(getTimeInMillis());
	}
	
	private synchronized void setLastSeenAlive(long value) {
		mLastSeenAlive = value;
	}
	
	private synchronized long getLastSeenAlive() {
		return (mLastSeenAlive);
	}
}

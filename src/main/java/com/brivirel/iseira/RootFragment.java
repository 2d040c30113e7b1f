/*
 * Web-hosted fragment whose public methods are reachable from page JavaScript. It restarts or
 * backgrounds the app through AlarmManager, runs a heartbeat watchdog and a Wi-Fi reconnect task,
 * and prints raw bytes on a Citizen ESC/POS printer. At most one task of each kind exists: the
 * synchronized start methods check the field for null, ReconnectTask calls clearTask when it
 * finishes, and onDetach cancels both. The reconnect menu item is visible only while a preferred
 * network is set and no reconnect task is running.
 */
package com.brivirel.iseira;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.citizen.sdk.ESCPOSPrinter;
import com.brivirel.incalib.AbsFullScreenMainActivityBase;
import com.brivirel.incalib.AbsWebHost;
import com.brivirel.incalib.iFullScreenFunc;
import com.brivirel.incalib.iFunc;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RootFragment extends AbsWebHost<iSeiraMainActivity, Callbacks> {
	
	/**
	 * Used both as the post-resume delay and as the delay handed to the navigation-visibility
	 * helper.
	 */
	public static final int FIXDISPLAY_DELAY = 700 /*milliseconds*/;
	private static final int KEYBOARD_DELAY = 600 /* milliseconds */;
	/**
	 * Polling interval for the Wi-Fi wait loop in TryToReconnect.
	 */
	private static final int DELAY_STEP = 200 /* ms */;
	private final String TAG = this.getClass().getSimpleName();

	
	private ReconnectTask mReconnectTask = null;
	private KeepAliveTask mKeepAliveTask = null;
	
	/**
	 * Hides the soft keyboard and the navigation bar; it touches views, so it is always posted to
	 * the UI thread.
	 */
	Runnable fixDisplay = new Runnable() {
		@Override
		public void run() {
			iFunc.hideSoftKeyboard(wv);
			iFullScreenFunc.setNavVisibility((AbsFullScreenMainActivityBase) fragmentActivity, false, FIXDISPLAY_DELAY);
		}
	};

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateMenu(menu);
	}
	
	@Override
	protected void duringCreateView(View rootView) {
		super.duringCreateView(rootView);
		fragmentActivity.setNavVisDelay(FIXDISPLAY_DELAY);
	}

	
	
	@Override 
	public void onResume()  {  // After a pause OR at startup
	    super.onResume();
	    // A one-shot Timer delays fixDisplay until after resume settles; the task cancels its own
	    // timer so the timer thread does not linger.
	    final Timer t = new Timer();
	    TimerTask tt = new TimerTask() {
		    @Override
		    public void run() {
		    	fragmentActivity.runOnUiThread(fixDisplay);
		    	t.cancel(); // ends the timer's thread
		    }
	    };
	    
	    t.schedule(tt, FIXDISPLAY_DELAY);
	}
	
	
	//  * ======================
	//  * || MENU AND RESTART ||
	//  * ======================
	private void updateMenu(Menu menu) {
		String network = getPreferredNetwork();
		MenuItem reconnect = menu.findItem(R.id.action_reconnect);
		// Evaluated whenever the menu is prepared, so the item reappears after clearTask.
		reconnect.setVisible(network!=null && mReconnectTask==null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_reconnect) {
			startReconnectTask();
			return (true);
		} else if (id == R.id.action_sleep) {
			sleep();
			return (true);
		} else if (id == R.id.action_restart) {
			restart();
			return (true);
		}
		return super.onOptionsItemSelected(item);
	}
	
	
		public static RootFragment newInstance() {
			RootFragment fragment = new RootFragment();
			fragment.setRootLayoutId(R.layout.fragment_main);
			return (fragment);
		}


		@Override
		public void onDetach() {
			// Cancelling here stops the task loops from calling back into a fragment that is
			// leaving its activity.
			stopReconnectTask();
			stopKeepAliveTask();
			
			super.onDetach();
		}
		
		@Override
		public void onClick(View v) {
			startReconnectTask();
		}

	//////////////////////////////////////////////
	// JavaScript interface :
	//////////////////////////////////////////////
	

	/**
	 * Made anew by each restart and sleep call; the restart flag chosen before posting decides what
	 * run does.
	 */
	private class MyRunnable implements Runnable {
		private final int PERIOD_RESTART = 300; /* milliseconds */
		private final int DEF_DELAYSECONDS = 120; /* seconds */
		private final int MIN_DELAYSECONDS = 10; /* seconds */
		private boolean restart = false;
		private int mDelaySeconds = DEF_DELAYSECONDS;
		
		public void setRestart(boolean restart) {
			this.restart = restart;
		}
		
		@Override
		public void run() {
			// A restart relaunches after 300 ms; a sleep wakes every mDelaySeconds, e.g. 120 s
			// gives 120000 ms.
			int interval = (restart ? PERIOD_RESTART : mDelaySeconds*1000);
			
			Settings settings = fragmentActivity.getSettings();
			// Only sleep consults the sleeping flag; a restart always proceeds.
			boolean alreadySleeping = (!restart && settings.isSleeping());
			Context cxt = null; AlarmManager mgr = null;
			if (restart || !alreadySleeping) {
				cxt = getAppContext();
				mgr = (AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE);
			}
			
			if (restart) {
				Intent intent = new Intent(cxt, fragmentActivity.getClass());
				// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so
				// repeated restarts leave a single relaunch alarm.
				PendingIntent pendingIntent = PendingIntent.getActivity(cxt, Settings.REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
				fragmentActivity.gracefulExit();
			} else {
				if (!alreadySleeping) {
					PendingIntent pendingIntent = settings.getAlarmPendingIntent();
					// The alarm repeats at the same interval; setting the sleeping flag makes
					// later sleep calls skip re-arming it.
					mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
					settings.setSleeping(true);
				}
				// A sleep does not exit; it only sends the task to the background.
				fragmentActivity.moveTaskToBack(true);
			}
		}

		public void setDelaySeconds(int delaySeconds) {
			// Values under 10 fall back to 120, so sleep() passing 0 sleeps 120 s, sleep(5) also
			// gives 120, and sleep(30) gives 30.
			if (delaySeconds < MIN_DELAYSECONDS) mDelaySeconds = DEF_DELAYSECONDS;
			else mDelaySeconds = delaySeconds;
		}
		
	}
	
	@JavascriptInterface
	public void restart() {
		MyRunnable actualRestart = new MyRunnable();
		actualRestart.setRestart(true);
		// JavaScript-interface calls arrive off the UI thread, so the work is posted to the
		// activity.
		fragmentActivity.runOnUiThread(actualRestart);
	}

	@JavascriptInterface
	public void sleep() {
		sleep(0);
	}

	@JavascriptInterface
	public void sleep(int seconds) {
		Log.d(TAG, "sleep(" + seconds + ") called");
		// An early skip avoids posting a runnable when already asleep; MyRunnable checks the flag
		// again on the UI thread.
		if (Settings.getInstance(getAppContext()).isSleeping()) {
			Log.d(TAG, "but will be skipped");
		} else {
			MyRunnable actualRestart = new MyRunnable();
			actualRestart.setDelaySeconds(seconds);
			actualRestart.setRestart(false);
			fragmentActivity.runOnUiThread(actualRestart);
		}
	}
	
	@JavascriptInterface
	public void fixDisplay() {
		fragmentActivity.runOnUiThread(fixDisplay);
	}
	
	@JavascriptInterface
	public synchronized void startKeepAliveTask() {
		if (mKeepAliveTask == null) {
			mKeepAliveTask = new KeepAliveTask(this);
			// Settings.netDelay, in seconds, becomes the watchdog's first parameter.
			mKeepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((Settings)fragmentActivity.getSettings()).netDelay);
		}
	}
	
	@JavascriptInterface
	public synchronized void stopKeepAliveTask() {
		if (mKeepAliveTask != null) {
			mKeepAliveTask.cancel(true);
			mKeepAliveTask = null;
		}
	}
	
	@JavascriptInterface
	public synchronized void keepAlive() {
		// Forwards the page's heartbeat; it is a no-op while no watchdog is running.
		if (mKeepAliveTask != null)
			mKeepAliveTask.keepAlive();
	}
	
	@JavascriptInterface
	public boolean startReconnectTask() {
		return (startReconnectTask(false));
	}

	public synchronized boolean startReconnectTask(final boolean runService) {
		// Returns false when a task is already running or there is no activity; otherwise it
		// retries construction and launch until one starts.
		if (mReconnectTask == null && fragmentActivity != null) {
			while(true) {
				try {
					mReconnectTask = new ReconnectTask(this);
					mReconnectTask.runService = runService;
					// The thread pool keeps this task from queueing behind the watchdog on the
					// serial executor.
					mReconnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((Settings)fragmentActivity.getSettings()).netDelay);
					return (true);
				} catch (Exception e) {
					mReconnectTask = null;
					e.printStackTrace();
				}
			}
		}
		return (false);
	}
	
	public synchronized void clearTask() {
		// Called from ReconnectTask.onPostExecute on the UI thread so that a new reconnect can
		// start.
		mReconnectTask = null;
	}
	
	@JavascriptInterface
	public synchronized void stopReconnectTask() {
		if (mReconnectTask != null) {
			mReconnectTask.cancel(true);
		}
	}
	
	
	/**
	 * Runs on the reconnect task's background thread. It switches Wi-Fi on, polls every DELAY_STEP
	 * until Wi-Fi reports enabled and a configured-network list is available, then selects the
	 * entry whose SSID matches the quoted preferred network. Cancellation ends both loops, and any
	 * exception is only printed.
	 */
	public void TryToReconnect(AsyncTask task) {
		try {
			String network = getPreferredNetwork();
			if (network == null) return ;
			WifiManager wifiManager = (WifiManager) fragmentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			boolean found = false;
			List<WifiConfiguration> wifiList = null;
			// wait until wifi is enabled and the configured networks are available
			while (!found && !task.isCancelled()) {
				// A null list counts as not ready yet and keeps the loop polling.
				if (wifiManager.isWifiEnabled() && (wifiList = wifiManager.getConfiguredNetworks()) != null) {
					found = true;
					break;
				}
				try {
					Thread.sleep(DELAY_STEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// A loop ended by cancellation may leave wifiList null, and this check keeps it from
			// being iterated.
			if (!task.isCancelled()) {
				Iterator<WifiConfiguration> iterator = wifiList.iterator();
				while (iterator.hasNext()) {
					WifiConfiguration i = iterator.next();
					if (task.isCancelled()) break;
					// WifiConfiguration SSIDs carry surrounding double quotes, which is why
					// getPreferredNetwork adds them.
					if (i.SSID != null && i.SSID.equals(network)) {
						wifiManager.disconnect();
						// Passing true disables the other configured networks so that the
						// reconnect targets this one.
						wifiManager.enableNetwork(i.networkId, true);
						wifiManager.reconnect();
		                break;           
		            }
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getPreferredNetwork() {
		if (fragmentActivity == null) return null;
		Settings settings = fragmentActivity.getSettings();
		String network = settings.network;
		// Blank or all-space names become null (no preferred network); otherwise " home " becomes
		// "\"home\"".
		if (network != null) network = network.trim();
		if (network == null || network.isEmpty())  network = null;
		else {
			network = "\"" + network + "\"";
		}
		return (network);
	}
	
	/**
	 * Created lazily and reused; the synchronized print methods serialize access to it.
	 */
	private ESCPOSPrinter printer = null;

	@JavascriptInterface
	public synchronized void sdkCitizenPrint(byte[] buff) {
		// Connect and Print
		if (printer == null)
			printer = new ESCPOSPrinter();
		printer.setContext(getFragmentActivity());
		UsbDevice mUsbDevice = null;
		int ret = printer.connect(3, mUsbDevice);

		// Only a return of 0 counts as a connection; any other code is logged and nothing is sent.
		if (ret == 0) {
			printer.printData(buff);
			printer.disconnect();
		} else {
			Log.e(TAG, "Connect or Printer Error : " + ret);
		}
	}

	

	@JavascriptInterface
	public synchronized void PrintCSMethod(final String printCodec, String msg) {
		PrintCSMethod(printCodec, msg, true);
	}
	
	@JavascriptInterface
	public synchronized void PrintCSMethod(final String printCodec, String msg, final boolean Base64Decode) {
		/* Codec is ignored at the moment */
		byte[] buff;
		if (Base64Decode) {
			// The message is Base64 by default; the three-argument form with false reads it as a
			// hex string instead.
			buff = Base64.decode(msg, Base64.DEFAULT);
		} else {
			buff = iFunc.hexStringToByteArray(msg);
		}
		// Input that cannot be decoded is dropped without printing.
		if (buff == null) return;
		sdkCitizenPrint(buff);
	}
	
	@Override
	protected void setInterfaceVariables() {
		// Supplies the ids and names the base web host uses for its web view, error text and error
		// button.
		htmlID					= -1;
		interfaceName 			= "RootFragment";
		webViewID				= R.id.webView1;
		fixedUrl				= false;
		errorMessageID			= R.id.errmsg;
		errorButtonID			= R.id.button1;
	}
	
	
}

/*
 * Holds the app's preferences as public fields, backed by SharedPreferences, in one shared
 * instance per process. innerInit loads each preference key and its default from resources.
 * writedefaults writes those defaults through an editor. innerUpdate copies stored values into the
 * fields. adjustPref raises position and netDelay to their minimums. The instance also keeps a
 * sleeping flag, the main activity and a cached alarm PendingIntent, none of which are persisted.
 */
package com.brivirel.iseira;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brivirel.incalib.AbsSettingsBase;

public class Settings extends AbsSettingsBase {
	public static final String SETTINGS_STR = "com.brivirel.iseira.settings";
	public static final String FIRST_USE    = "com.brivirel.iseira.firstUse";
	/**
	 * Request code of the alarm broadcast PendingIntent; a later lookup must use the same code and
	 * an equal Intent to match it.
	 */
	public static final int    REQUEST_CODE = 326940;
	
	public boolean boot;
	public boolean secure;
	public String  server;
	public int     role;
	public int     position;
	public String  network;
	public int     netDelay;

	/**
	 * Key and default pairs stay null or zero until innerInit runs, so the other preference
	 * methods need it first.
	 */
	private String  key_boot;
	private boolean def_boot;
	private String  key_secure;
	private boolean def_secure;
	private String  key_server;
	private String  def_server;
	private String  key_role;
	private int     def_role;
	private String  key_position;
	private int     def_position;
	private String  key_network;
	private String  def_network;
	private String  key_netDelay;
	private int     def_netDelay;

	private static Settings mInstance = null;
    
	private boolean        sleeping = false;
	
	private PendingIntent  alarmPendingIntent = null;
	private iSeiraMainActivity main;
	
	private Settings(Context ctxt) {
		super(ctxt, SETTINGS_STR);
	}

	public boolean isSleeping() { return sleeping; }
    
	public void setSleeping(boolean s) { sleeping = s; }

	public PendingIntent getAlarmPendingIntent() {
		// Built once per instance and reused, so repeated calls return the same object.
		if( alarmPendingIntent == null ) {
			Intent intent = new Intent(getAppContext(), AlarmReceiver.class);
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code before
			// a new one is created.
			alarmPendingIntent = PendingIntent.getBroadcast(getAppContext(), REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return alarmPendingIntent;
	}
    
	public iSeiraMainActivity getMain() { return main; }
	public void setMain( iSeiraMainActivity _main ) { main = _main; }
    
	public static Settings getInstance(Context ctxt) {
		if( mInstance == null ) {
			// The application context is kept rather than the caller's, so the singleton does not
			// hold on to an activity.
			mInstance = new Settings(ctxt.getApplicationContext());
			// The first-use key is set before init runs.
			mInstance.setFirstUse(FIRST_USE);
			mInstance.init(ctxt);
		}	
		return mInstance;
	}
	
	protected void innerInit() {
		key_boot = res.getString(R.string.pref_key_boot);
		def_boot = res.getBoolean(R.bool.pref_default_boot);
		key_secure = res.getString(R.string.pref_key_secure);
		def_secure = res.getBoolean(R.bool.pref_default_secure);
		key_server = res.getString(R.string.pref_key_server);
		def_server = res.getString(R.string.pref_default_server);
		key_role = res.getString(R.string.pref_key_role);
		def_role = res.getInteger(R.integer.pref_default_role_value);
		key_position = res.getString(R.string.pref_key_position);
		def_position = res.getInteger(R.integer.pref_default_position);
		key_network = res.getString(R.string.pref_key_network);
		def_network = res.getString(R.string.pref_default_network);
		key_netDelay= res.getString(R.string.pref_key_netDelay);
		def_netDelay= res.getInteger(R.integer.pref_default_netDelay);

	}

	protected void writedefaults(SharedPreferences.Editor e) {
		e.putBoolean(key_boot, def_boot);
		e.putBoolean(key_secure, def_secure);
		e.putString(key_server, def_server);
		// Integer preferences are stored as strings, so innerUpdate parses them back with
		// Integer.parseInt.
		e.putString(key_role, ((Integer) def_role).toString());
		e.putString(key_position, ((Integer) def_position).toString());
		e.putString(key_network, def_network);
		e.putString(key_netDelay, ((Integer)def_netDelay).toString());
	}

	protected void adjustPref() {
		SharedPreferences.Editor e = null;
		// An editor is opened only when a value needs clamping. For example, position 0 and
		// netDelay 3 become 1 and 5 with one commit.
		if( position < 1 || netDelay < 5) e = spref.edit();
		if( position < 1 ) {
			position = 1;
			e.putString(key_position, ((Integer) position).toString());
		}
		if( netDelay < 5 ) {
			netDelay = 5;
			e.putString(key_netDelay, ((Integer)netDelay).toString());
		}
		if( e != null ) e.commit();
	}
	
	public void innerUpdate() {
		boot     = spref.getBoolean(key_boot, def_boot);
		secure   = spref.getBoolean(key_secure, def_secure);
		server   = spref.getString(key_server, def_server);
		// A stored value that is not numeric makes parseInt throw NumberFormatException.
		role     = Integer.parseInt(spref.getString(key_role, ((Integer) def_role).toString()));
		position = Integer.parseInt(spref.getString(key_position, ((Integer) def_position).toString()));
		network  = spref.getString(key_network, def_network);
		netDelay = Integer.parseInt(spref.getString(key_netDelay, ((Integer)def_netDelay).toString()));
	}

}

package com.brivirel.incalib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences resource named in the "settingsbundle" extras (prefname, preftitle,
 * prefresid) over the named shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry this bundle; without it, the next line fails on null.
		Bundle bundle = getIntent().getBundleExtra("settingsbundle");
		setTitle(bundle.getString("preftitle"));
		// The file name is set before the resource is added, so the preferences read and write
		// that file.
		getPreferenceManager().setSharedPreferencesName(bundle.getString("prefname"));
		addPreferencesFromResource(bundle.getInt("prefresid"));
	}
}

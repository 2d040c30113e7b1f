/*
 * Keeps a time of day chosen in a 24-hour TimePicker dialog and persists it as an HHMM string, so
 * 9:05 is stored as "905". The shared Calendar holds the current choice. onSetInitialValue fills
 * it from the XML default or the persisted value, onBindDialogView copies it into the picker, and
 * a positive onDialogClosed copies the picker back and persists. The summary is always rendered
 * from that Calendar.
 */
package com.brivirel.incalib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePreference extends DialogPreference {
	public final Integer DEF_NOTIFYTIME;
	public final String DEF_NOTIFYTIMESTR;
	private Calendar calendar;
	private TimePicker picker=null;

	public TimePreference(Context ctxt) {
		this(ctxt, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		setLayoutResource(R.layout.incalib_time_preference);

		Resources res = ctxt.getApplicationContext().getResources();
		// The default notify time is also an HHMM integer; its string form is the fallback when
		// reading the persisted value.
		DEF_NOTIFYTIME = res.getInteger(R.integer.com_brivirel_incalib_defaultNotifyTime);
		DEF_NOTIFYTIMESTR = DEF_NOTIFYTIME.toString();

		setPositiveButtonText(R.string.set);
		setNegativeButtonText(R.string.cancel);

		calendar=Calendar.getInstance();
	}

	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		picker.setIs24HourView(true);
		return(picker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The picker exists only after onCreateDialogView, which the dialog runs before binding,
		// so each opening shows the last saved time.
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Encodes HHMM, e.g. 17:30 gives 17*100+30 = 1730.
			final Integer curtime = picker.getCurrentHour()*100+picker.getCurrentMinute();
			calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);

			setSummary(getSummary());
			// A change listener can veto the value; only an accepted value is persisted and
			// announced.
			if (callChangeListener(curtime)) {
				persistString(curtime.toString());
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// time is stored as HHMM
		int time = DEF_NOTIFYTIME;
		if (defaultValue!=null) {
			try {
				// An XML default takes precedence over any persisted value. A string that does not
				// parse leaves DEF_NOTIFYTIME in place.
				time = Integer.parseInt((String) defaultValue) % 10000;
			} catch (Exception e) {	}
		} else if (restoreValue) {
			try {
				time = Integer.parseInt(getPersistedString(DEF_NOTIFYTIMESTR)) % 10000;
			} catch (Exception e) {	}

		}
		// Decodes HHMM, e.g. 1730 gives hour 1730/100 = 17 and minute 1730%100 = 30.
		calendar.set(Calendar.HOUR_OF_DAY, time/100);
		calendar.set(Calendar.MINUTE, time%100);
		calendar.set(Calendar.SECOND, 0);
		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary() {
		// Guards against a call made before the constructor has created the calendar.
		if (calendar == null) {
			return(null);
		}
		// Unpadded hour and two-digit minutes, e.g. 9:05.
		return DateFormat.format("k:mm", calendar.getTime());
	}

}

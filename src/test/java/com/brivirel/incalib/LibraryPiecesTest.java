/*
 * Tests three library pieces. TimePreference is placed in a SettingsActivity screen over a
 * preferences file named times, and its dialog is opened by a row click. Its TimePicker, found by
 * walking the dialog's views, is then read and set to check parsing, cancelling and storing.
 * AbsColsBase must put the id column before the subclass's columns, and getProgressionLastElement
 * must give the last value that a stepped progression reaches.
 */
package com.brivirel.incalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.brivirel.incalib.db.AbsColsBase;

import math.IntProgressionKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Depth-first search that returns the first TimePicker found, or null when the tree holds
     * none.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    /** Shows the preference's dialog in a settings screen, as a click on its row does. */
    private static AlertDialog open(TimePreference preference, PreferenceActivity screen) {
        // performClick shows the preference's dialog through the screen; idling the main looper
        // lets the dialog finish showing before getDialog is read.
        preference.performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) preference.getDialog();
    }

    @Test
    public void timePreferenceShowsTheStoredTimeAndSetStoresTheNewOneAsHhmm() {
        Bundle bundle = new Bundle();
        bundle.putString("prefname", "times");
        // No preftitle is put, so SettingsActivity sets a null title. prefname makes the screen's
        // preference manager use the times file, which the preferences below read and write.
        bundle.putInt("prefresid", com.brivirel.iseira.R.xml.settings);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("settingsbundle", bundle);
        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SharedPreferences stored = screen.getPreferenceManager().getSharedPreferences();
        // closing holds a valid hhmm number and opening holds a value that is no time, so both
        // read paths are covered.
        stored.edit().putString("closing", "1730").putString("opening", "soon").commit();
        TimePreference opening = new TimePreference(screen);
        opening.setKey("opening");
        TimePreference closing = new TimePreference(screen);
        closing.setKey("closing");
        screen.getPreferenceScreen().addPreference(opening);
        screen.getPreferenceScreen().addPreference(closing);

        // The stored 1730 reads as hour 17 and minute 30, and the summary shows it as 17:30.
        assertEquals("17:30", closing.getSummary().toString());
        TimePicker picker = findPicker(open(closing, screen).getWindow().getDecorView());
        assertEquals(17, (int) picker.getCurrentHour());
        assertEquals(30, (int) picker.getCurrentMinute());

        // A stored value that is no time gives the default time, 8:00; cancel stores nothing.
        AlertDialog dialog = open(opening, screen);
        picker = findPicker(dialog.getWindow().getDecorView());
        assertEquals(8, (int) picker.getCurrentHour());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        // Cancel leaves the stored string untouched even though the picker was changed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("soon", stored.getString("opening", null));

        dialog = open(opening, screen);
        picker = findPicker(dialog.getWindow().getDecorView());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time is stored as hour times 100 plus minute with no leading zero, so 7 * 100 + 5 =
        // 705, while the summary pads the minute to show 7:05.
        assertEquals("705", stored.getString("opening", null));
        assertEquals("7:05", opening.getSummary().toString());
    }

    @Test
    public void columnListsStartWithTheIdColumn() {
        AbsColsBase columns = new AbsColsBase() {
            @Override
            protected String[] getRest() {
                return new String[] {"name", "time"};
            }
        };
        // ALL begins with _id, followed by the getRest columns in their order.
        assertArrayEquals(new String[] {"_id", "name", "time"}, columns.ALL);
    }

    @Test
    public void progressionLastElementForBothStepDirections() {
        // With a positive step, the last element is the largest start + k * step not above end: 1,
        // 5, 9 here. When end lies below start, as for 10 to 3, end itself is returned.
        assertEquals(9, IntProgressionKt.getProgressionLastElement(1, 10, 4));
        assertEquals(3, IntProgressionKt.getProgressionLastElement(10, 3, 4));
        // A negative step mirrors this: 4, -1, -6 stops before passing -7, and when end lies above
        // start, as for -7 to 4, end is returned. A zero step throws.
        assertEquals(-6, IntProgressionKt.getProgressionLastElement(4, -7, -5));
        assertEquals(4, IntProgressionKt.getProgressionLastElement(-7, 4, -5));
        assertThrows(IllegalArgumentException.class, () -> IntProgressionKt.getProgressionLastElement(1, 10, 0));
    }
}

/*
 * Exercises Clock with a clocks string given as an intent extra, and EditClock opened from it for
 * a result. Each comma-separated entry holds a time, an on/off flag and a slot number; the third
 * entry also carries a seven-character day mask that starts at Sunday. Clock shows the entries and
 * EditClock changes one. save_btn returns the rebuilt string as the data extra. edit and answer
 * carry the request and the result between the two activities by hand.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.niuyang.okt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** JOBS 19: the three reminder clocks (Clock) and the editor of one (EditClock). */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    private static Clock open(String clocks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Clock.class)
                .putExtra("clock", clocks).putExtra("type", 1);
        return Robolectric.buildActivity(Clock.class, intent).setup().get();
    }

    /** Taps the clock and runs EditClock on what Clock gave it. */
    private static EditClock edit(Clock clock, int clockId) {
        clock.findViewById(clockId).performClick();
        // Clock starts EditClock for a result, and its intent carries the tapped clock's values,
        // which is why the editor shows hour 20.
        ShadowActivity.IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
        return Robolectric.buildActivity(EditClock.class, started.intent).setup().get();
    }

    /** Confirms the editor and hands its answer back to Clock. */
    private static void answer(Clock clock, EditClock editor) {
        editor.findViewById(R.id.confirm_btn).performClick();
        // confirm_btn sets the editor's result, and receiveResult hands it to Clock, matched by
        // the editor's starting intent.
        shadowOf(clock).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    @Test
    public void showsEditsAndSavesTheClocks() {
        // Clock 2 is off, and clock 3 repeats on the days marked 1 in 1111100, Sunday to Thursday.
        Clock clock = open("08:00-1-1,12:00-0-2,20:00-1-3-1111100");
        assertEquals(clock.getString(R.string.remind_clock), ((TextView) clock.findViewById(R.id.device_name)).getText());
        assertEquals("12:00", ((TextView) clock.findViewById(R.id.clock2)).getText().toString());
        assertEquals(false, ((ToggleButton) clock.findViewById(R.id.toggle2)).isChecked());
        assertEquals("Sun Mon Tue Wed Thu ", ((TextView) clock.findViewById(R.id.dayText)).getText().toString());

        EditClock editor = edit(clock, R.id.clock3);
        assertEquals(20, (int) ((TimePicker) editor.findViewById(R.id.time_picker)).getCurrentHour());
        ((TimePicker) editor.findViewById(R.id.time_picker)).setCurrentHour(7);
        // Tue and Sat flip the third and seventh mask positions, so 1111100 becomes 1101101, which
        // reads Sun Mon Wed Thu Sat.
        editor.findViewById(R.id.tue).performClick();
        editor.findViewById(R.id.sat).performClick();
        answer(clock, editor);
        assertEquals("07:00", ((TextView) clock.findViewById(R.id.clock3)).getText().toString());
        assertEquals("Sun Mon Wed Thu Sat", ((TextView) clock.findViewById(R.id.dayText)).getText().toString());

        // Turns clock 2 on, so its flag changes from 0 to 1 in the saved string.
        clock.findViewById(R.id.toggle2).performClick();
        clock.findViewById(R.id.save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clock).getResultCode());
        // Every entry is rebuilt from the screen: clock 2 is now on, and clock 3 has time 07:00
        // and mask 1101101.
        assertEquals("08:00-1-1,12:00-1-2,07:00-1-3-1101101", shadowOf(clock).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void emptySlotsOpenEditAndSave() {
        // The last two slots are empty.
        Clock clock = open("09:00-1-1,,");
        EditClock editor = edit(clock, R.id.clock2);
        ((TimePicker) editor.findViewById(R.id.time_picker)).setCurrentHour(6);
        ((TimePicker) editor.findViewById(R.id.time_picker)).setCurrentMinute(5);
        answer(clock, editor);
        assertEquals("06:05", ((TextView) clock.findViewById(R.id.clock2)).getText().toString());
        clock.findViewById(R.id.save_btn).performClick();
        // An empty slot that gets edited saves with flag 0 and its slot number. The untouched
        // third slot stays empty, which keeps the trailing comma.
        assertEquals("09:00-1-1,06:05-0-2,", shadowOf(clock).getResultIntent().getStringExtra("data"));
        // What Clock saved opens again.
        assertEquals("06:05", ((TextView) open("09:00-1-1,06:05-0-2,").findViewById(R.id.clock2)).getText().toString());
    }
}

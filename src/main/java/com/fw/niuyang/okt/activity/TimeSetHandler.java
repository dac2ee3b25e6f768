/*
 * Receives the time chosen in a TimeButtonListener's picker and writes it to that listener's
 * button in the activity's HH:mm format, e.g. hour 7 and minute 5 become "07:05".
 */
package com.fw.niuyang.okt.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class TimeSetHandler implements  TimePickerDialog.OnTimeSetListener {
	
	final TimeButtonListener listener;
	
	TimeSetHandler(TimeButtonListener listener){
		this.listener = listener;
	}
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		listener.button.setText(listener.activity.timeFormat.format(c.getTime()));
	}
	
}

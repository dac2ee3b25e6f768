/*
 * Click listener for one time button: it opens a 24-hour TimePickerDialog set to the hour and
 * minute of the Date captured at binding, and passes itself to a TimeSetHandler so the chosen time
 * is written back to the same button.
 */
package com.fw.niuyang.okt.activity;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

class TimeButtonListener implements View.OnClickListener {
	
	final Date date;
	final Button button;
	final StepNewSetting activity;
	
	TimeButtonListener(StepNewSetting activity, Date date, Button button){
		this.activity = activity;
		this.date = date;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		TimePickerDialog dlg = new TimePickerDialog(activity, 
				new TimeSetHandler(this), 
				c.get(Calendar.HOUR_OF_DAY), 
				c.get(Calendar.MINUTE), true);
		dlg.show();
	}
	
}

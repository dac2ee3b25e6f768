/*
 * Runs the same dialog flow as the end-hour picker, but for the start hour. Its formatter, change
 * listener and confirm listener take this object as their owner, and the dialog has a start-hour
 * title.
 */
package com.fw.niuyang.okt.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.fw.niuyang.okt.R;

/**
 * Opens a 0..23 picker dialog for one field. FOCUS_BLOCK_DESCENDANTS stops the picker's inner
 * text from taking focus and raising the keyboard. The picker starts at 0 whatever
 * the field currently shows.
 */
class MonitoringStartHourPicker implements View.OnClickListener {
   /**
    * Screen that hosts the dialog and supplies its resources.
    */
   final Monitoring activity;
   final EditText editText;
   NumberPicker picker;

   MonitoringStartHourPicker(Monitoring activity, EditText editText) {
      this.activity = activity;
      this.editText = editText;
   }

   @Override
   public void onClick(View v) {
      // A new picker is made on every tap, so it starts at 0 each time; the listeners given this
      // object read this field.
      picker = new NumberPicker(this.activity);
      picker.setMaxValue(23);
      picker.setMinValue(0);
      picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
      picker.setFormatter(new HourFormatter(this));
      picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
         @Override
         public void onScrollStateChange(NumberPicker numberPicker, int i) {
         }
      });
      picker.setOnValueChangedListener(new HourChangeListener(this));
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      // Confirmation goes only through the neutral button's listener; closing the dialog any other
      // way calls nothing here.
      builder.setTitle(this.activity.getResources().getString(R.string.hint_select_start_hour)).setView(picker).setNeutralButton(this.activity.getResources().getString(R.string.bt_ok), new HourConfirmListener(this));
      builder.create();
      builder.show();
   }
}

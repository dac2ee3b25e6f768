package com.fw.niuyang.okt.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * Opens a 0..23 picker dialog for one field. 393216 is FOCUS_BLOCK_DESCENDANTS, which stops the
 * picker's inner text from taking focus and raising the keyboard. The picker starts at 0 whatever
 * the field currently shows.
 */
class MinutePickerListener implements View.OnClickListener {
   final Monitoring activity;
   final EditText editText;
   NumberPicker picker;

   MinutePickerListener(Monitoring activity, EditText editText) {
      this.activity = activity;
      this.editText = editText;
   }

   @Override
   public void onClick(View v) {
      picker = new NumberPicker(this.activity);
      picker.setMaxValue(23);
      picker.setMinValue(0);
      picker.setDescendantFocusability(393216);
      picker.setFormatter(new MinuteFormatter(this));
      picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
         @Override
         public void onScrollStateChange(NumberPicker numberPicker, int i) {
         }
      });
      picker.setOnValueChangedListener(new MinuteChangeListener(this));
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(this.activity.getResources().getString(2131492982)).setView(picker).setNeutralButton(this.activity.getResources().getString(2131493046), new MinuteConfirmListener(this));
      builder.create();
      builder.show();
   }
}

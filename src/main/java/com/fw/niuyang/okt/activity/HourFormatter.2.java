package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Shows picker values as two digits, e.g. 7 becomes "07". It also stores the text in
 * startHourText.
 */
class HourFormatter implements NumberPicker.Formatter {
   final HourPickerListener owner;

   HourFormatter(HourPickerListener owner) {
      this.owner = owner;
   }

   @Override
   public String format(int value) {
      if(value < 10) {
         this.owner.activity.startHourText = "0" + value;
      } else {
         this.owner.activity.startHourText = String.valueOf(value);
      }

      return this.owner.activity.startHourText;
   }
}

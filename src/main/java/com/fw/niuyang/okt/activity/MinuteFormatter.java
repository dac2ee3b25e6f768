package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Shows picker values as two digits, e.g. 7 becomes "07". It also stores the text in endHourText.
 */
class MinuteFormatter implements NumberPicker.Formatter {
   final MinutePickerListener owner;

   MinuteFormatter(MinutePickerListener owner) {
      this.owner = owner;
   }

   @Override
   public String format(int value) {
      if(value < 10) {
         this.owner.activity.endHourText = "0" + value;
      } else {
         this.owner.activity.endHourText = String.valueOf(value);
      }

      return this.owner.activity.endHourText;
   }
}

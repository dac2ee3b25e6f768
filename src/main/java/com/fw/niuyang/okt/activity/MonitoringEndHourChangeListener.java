/*
 * Mirrors each new value of the end-hour picker into the owning screen's endHourText while the
 * dialog is still open.
 */
package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Keeps endHourText as the two-digit form of the picked value.
 */
class MonitoringEndHourChangeListener implements NumberPicker.OnValueChangeListener {
   final MonitoringEndHourPicker owner;

   MonitoringEndHourChangeListener(MonitoringEndHourPicker owner) {
      this.owner = owner;
   }

   @Override
   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      // Pads 0..9 with a leading zero, so 5 is stored as "05"; 10..23 already have two digits.
      if(newVal < 10) {
         this.owner.activity.endHourText = "0" + newVal;
      } else {
         this.owner.activity.endHourText = String.valueOf(newVal);
      }

   }
}

package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Keeps startHourText as the two-digit form of the picked value, for HourConfirmListener to read.
 */
class HourChangeListener implements NumberPicker.OnValueChangeListener {
   final HourPickerListener owner;

   HourChangeListener(HourPickerListener owner) {
      this.owner = owner;
   }

   @Override
   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      if(newVal < 10) {
         this.owner.activity.startHourText = "0" + newVal;
      } else {
         this.owner.activity.startHourText = String.valueOf(newVal);
      }

   }
}

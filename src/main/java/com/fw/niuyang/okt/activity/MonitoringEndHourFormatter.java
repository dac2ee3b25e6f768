/*
 * Turns an hour value into the two-digit text that the end-hour picker shows and the confirm
 * button writes out.
 */
package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Shows picker values as two digits, e.g. 7 becomes "07".
 */
class MonitoringEndHourFormatter implements NumberPicker.Formatter {
   final MonitoringEndHourPicker owner;

   MonitoringEndHourFormatter(MonitoringEndHourPicker owner) {
      this.owner = owner;
   }

   @Override
   public String format(int value) {
      // Only values below 10 need padding; the pickers that use it range over 0..23.
      if(value < 10) {
         return "0" + value;
      } else {
         return String.valueOf(value);
      }
   }
}

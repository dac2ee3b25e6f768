/*
 * Writes the chosen end hour into the field when the dialog's button is pressed.
 */
package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * On confirm, writes the picker's value as two digits into the field the picker was opened from.
 */
class MonitoringEndHourConfirmListener implements DialogInterface.OnClickListener {
   final MonitoringEndHourPicker owner;

   MonitoringEndHourConfirmListener(MonitoringEndHourPicker owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      // Reads owner.picker, which the owner's onClick set before building this dialog, and formats
      // it the way the picker shows it, so 9 appears as "09".
      this.owner.editText.setText(new MonitoringEndHourFormatter(this.owner).format(this.owner.picker.getValue()));
   }
}

package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * On confirm, copies startHourText into the field the picker was opened from.
 */
class HourConfirmListener implements DialogInterface.OnClickListener {
   final HourPickerListener owner;

   HourConfirmListener(HourPickerListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      this.owner.editText.setText(this.owner.activity.startHourText);
   }
}

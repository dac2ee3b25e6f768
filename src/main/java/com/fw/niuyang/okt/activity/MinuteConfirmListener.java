package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * On confirm, copies endHourText into the field the picker was opened from.
 */
class MinuteConfirmListener implements DialogInterface.OnClickListener {
   final MinutePickerListener owner;

   MinuteConfirmListener(MinutePickerListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      this.owner.editText.setText(this.owner.activity.endHourText);
   }
}

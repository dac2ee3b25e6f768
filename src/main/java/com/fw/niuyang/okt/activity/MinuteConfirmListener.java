package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * On confirm, writes the picker's value as two digits into the field the picker was opened from.
 */
class MinuteConfirmListener implements DialogInterface.OnClickListener {
   final MinutePickerListener owner;

   MinuteConfirmListener(MinutePickerListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      this.owner.editText.setText(new MinuteFormatter(this.owner).format(this.owner.picker.getValue()));
   }
}

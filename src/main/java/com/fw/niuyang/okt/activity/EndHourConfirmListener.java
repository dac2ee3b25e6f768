package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * Writes the picker's value, padded to two digits, into the end-hour field when the picker dialog
 * is confirmed.
 */
class EndHourConfirmListener implements DialogInterface.OnClickListener {
    final EndHourPicker owner;

    EndHourConfirmListener(EndHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.hourEdit.setText(new EndHourFormatter(owner).format(owner.picker.getValue()));
    }
}

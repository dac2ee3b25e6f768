package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * Copies startHour into the start-hour field when the picker dialog is confirmed.
 */
class HourConfirmListener implements DialogInterface.OnClickListener {
    final StartHourPicker owner;

    HourConfirmListener(StartHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.hourEdit.setText(owner.tracking.startHour);
    }
}

package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * Copies startHour into the start-hour field when the picker dialog is confirmed (for
 * HourPickerListener: Monitoring's startHourText into the field it was opened from).
 */
class HourConfirmListener implements DialogInterface.OnClickListener {
    StartHourPicker owner;
    HourPickerListener listener;

    HourConfirmListener(StartHourPicker owner) {
        this.owner = owner;
    }

    HourConfirmListener(HourPickerListener owner) {
        this.listener = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (listener != null) {
            listener.editText.setText(listener.activity.startHourText);
            return;
        }
        owner.hourEdit.setText(owner.tracking.startHour);
    }
}

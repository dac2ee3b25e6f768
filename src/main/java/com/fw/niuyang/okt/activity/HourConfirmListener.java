package com.fw.niuyang.okt.activity;

import android.content.DialogInterface;

/**
 * Writes the picker's value, padded to two digits, into the start-hour field when the picker
 * dialog is confirmed (for MonitoringStartHourPicker: into the field it was opened from).
 */
class HourConfirmListener implements DialogInterface.OnClickListener {
    StartHourPicker owner;
    MonitoringStartHourPicker listener;

    HourConfirmListener(StartHourPicker owner) {
        this.owner = owner;
    }

    HourConfirmListener(MonitoringStartHourPicker owner) {
        this.listener = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (listener != null) {
            listener.editText.setText(new HourFormatter(listener).format(listener.picker.getValue()));
            return;
        }
        owner.hourEdit.setText(new HourFormatter(owner).format(owner.picker.getValue()));
    }
}

package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Pads picker values to two digits, e.g. 5 becomes "05" and 14 stays "14". It also stores the
 * result in startHour, or in startHourText when the owner is Monitoring's HourPickerListener.
 */
class HourFormatter implements NumberPicker.Formatter {
    StartHourPicker owner;
    HourPickerListener listener;
    HourFormatter(StartHourPicker owner) {
        this.owner = owner;
    }

    HourFormatter(HourPickerListener owner) {
        this.listener = owner;
    }

    @Override
    public String format(int value) {
        if (listener != null) {
            listener.activity.startHourText = value < 10 ? "0" + value : String.valueOf(value);
            return listener.activity.startHourText;
        }
        if (value<10){
            owner.tracking.startHour = "0" + value;
        }else{
            owner.tracking.startHour = String.valueOf(value);
        }
        return owner.tracking.startHour;
    }
}

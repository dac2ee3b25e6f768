package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Pads picker values to two digits, e.g. 5 becomes "05" and 14 stays "14". It also stores the
 * result in startHour.
 */
class HourFormatter implements NumberPicker.Formatter {
    final StartHourPicker owner;
    HourFormatter(StartHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public String format(int value) {
        if (value<10){
            owner.tracking.startHour = "0" + value;
        }else{
            owner.tracking.startHour = String.valueOf(value);
        }
        return owner.tracking.startHour;
    }
}

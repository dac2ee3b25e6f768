package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Pads picker values to two digits, e.g. 5 becomes "05" and 14 stays "14". It also stores the
 * result in endHour.
 */
class EndHourFormatter implements NumberPicker.Formatter {
    final EndHourPicker owner;

    EndHourFormatter(EndHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public String format(int value) {
        if(value<10){
            owner.tracking.endHour = "0" + value;
        }else{
            owner.tracking.endHour = String.valueOf(value);
        }
        return owner.tracking.endHour;
    }
}

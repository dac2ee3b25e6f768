package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Stores the newly selected hour, padded to two digits, in startHour.
 */
class HourChangeListener implements NumberPicker.OnValueChangeListener {
    final StartHourPicker owner;
    HourChangeListener(StartHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if(newVal<10){
            owner.tracking.startHour = "0" + newVal;
        }else{
            owner.tracking.startHour = String.valueOf(newVal);
        }
    }
}

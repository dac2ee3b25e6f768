/*
 * Keeps the activity's endHour string in step with the end-hour picker, padding to two digits, so
 * 7 is stored as "07".
 */
package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

class EndHourChangeListener implements NumberPicker.OnValueChangeListener {
    final EndHourPicker owner;

    EndHourChangeListener(EndHourPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if(newVal<10){
            owner.tracking.endHour = "0" + newVal;
        }else{
            owner.tracking.endHour = String.valueOf(newVal);
        }
    }
}

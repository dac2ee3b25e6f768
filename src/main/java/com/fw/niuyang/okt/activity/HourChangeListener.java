/*
 * One class serves two pickers. Each constructor sets only its own owner field, and onValueChange
 * picks the destination by checking which field is non-null.
 */
package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Stores the newly selected hour, padded to two digits, in startHour (or in Monitoring's
 * startHourText for MonitoringStartHourPicker).
 */
class HourChangeListener implements NumberPicker.OnValueChangeListener {
    StartHourPicker owner;
    MonitoringStartHourPicker listener;
    HourChangeListener(StartHourPicker owner) {
        this.owner = owner;
    }

    HourChangeListener(MonitoringStartHourPicker owner) {
        this.listener = owner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // A non-null listener means this instance came from the MonitoringStartHourPicker
        // constructor, so the value goes to that picker's activity and the DeviceTracking path is
        // skipped.
        if (listener != null) {
            listener.activity.startHourText = newVal < 10 ? "0" + newVal : String.valueOf(newVal);
            return;
        }
        if(newVal<10){
            owner.tracking.startHour = "0" + newVal;
        }else{
            owner.tracking.startHour = String.valueOf(newVal);
        }
    }
}

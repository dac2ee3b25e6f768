/*
 * Both constructors only store their owner, and format reads neither field, so the start-hour
 * picker and the monitoring picker get the same padding.
 */
package com.fw.niuyang.okt.activity;

import android.widget.NumberPicker;

/**
 * Pads picker values to two digits, e.g. 5 becomes "05" and 14 stays "14".
 */
class HourFormatter implements NumberPicker.Formatter {
    StartHourPicker owner;
    MonitoringStartHourPicker listener;
    HourFormatter(StartHourPicker owner) {
        this.owner = owner;
    }

    HourFormatter(MonitoringStartHourPicker owner) {
        this.listener = owner;
    }

    @Override
    public String format(int value) {
        if (value<10){
            return "0" + value;
        }else{
            return String.valueOf(value);
        }
    }
}

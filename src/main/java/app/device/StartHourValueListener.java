/*
 * Copies each new picker value into the dialog's startHour as two digits, e.g. 6 becomes 06 and 18
 * stays 18.
 */
package app.device;

import android.widget.NumberPicker;

class StartHourValueListener implements NumberPicker.OnValueChangeListener {
    final StartHourPicker owner;

    StartHourValueListener(StartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (newValue < 10)
            owner.dialog.startHour = "0" + newValue;
        else
            owner.dialog.startHour = String.valueOf(newValue);
    }
}

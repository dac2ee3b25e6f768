/*
 * Copies each new picker value into the dialog's startHour as two digits, e.g. 9 becomes 09 and 12
 * stays 12, on every scroll step.
 */
package app.device;

import android.widget.NumberPicker;

class TngStartHourValueListener implements NumberPicker.OnValueChangeListener {
    final TngStartHourPicker owner;

    TngStartHourValueListener(TngStartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (newValue < 10)
            owner.dialog.startHour = "0" + newValue;
        else
            owner.dialog.startHour = String.valueOf(newValue);
    }
}

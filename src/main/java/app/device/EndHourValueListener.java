/*
 * Copies each new picker value into the dialog's endHour as two digits, e.g. 5 becomes 05 and 23
 * stays 23.
 */
package app.device;

import android.widget.NumberPicker;

class EndHourValueListener implements NumberPicker.OnValueChangeListener {
    final EndHourPicker owner;

    EndHourValueListener(EndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (newValue < 10)
            owner.dialog.endHour = "0" + newValue;
        else
            owner.dialog.endHour = String.valueOf(newValue);
    }
}

/*
 * Pads hours below 10 to two digits, e.g. 6 to 06, and stores the result in the dialog's
 * startHour, so every formatted value overwrites it.
 */
package app.device;

import android.widget.NumberPicker;

class StartHourFormatter implements NumberPicker.Formatter {
    final StartHourPicker owner;

    StartHourFormatter(StartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public String format(int value) {
        if (value < 10)
            owner.dialog.startHour = "0" + value;
        else
            owner.dialog.startHour = String.valueOf(value);

        return owner.dialog.startHour;
    }
}

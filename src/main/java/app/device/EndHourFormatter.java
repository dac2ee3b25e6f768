/*
 * Pads hours below 10 to two digits, e.g. 7 to 07, and stores the result in the dialog's endHour,
 * so every formatted value overwrites it.
 */
package app.device;

import android.widget.NumberPicker;

class EndHourFormatter implements NumberPicker.Formatter {
    final EndHourPicker owner;

    EndHourFormatter(EndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public String format(int value) {
        if (value < 10)
            owner.dialog.endHour = "0" + value;
        else
            owner.dialog.endHour = String.valueOf(value);

        return owner.dialog.endHour;
    }
}

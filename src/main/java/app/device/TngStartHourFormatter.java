/*
 * Pads hours below 10 to two digits, e.g. 9 to 09, without touching any of the dialog's fields.
 */
package app.device;

import android.widget.NumberPicker;

class TngStartHourFormatter implements NumberPicker.Formatter {
    final TngStartHourPicker owner;

    TngStartHourFormatter(TngStartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public String format(int value) {
        if (value < 10)
            return "0" + value;
        else
            return String.valueOf(value);
    }
}

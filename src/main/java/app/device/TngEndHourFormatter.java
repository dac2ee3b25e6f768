/*
 * Pads hours below 10 to two digits, e.g. 4 to 04, without touching any of the dialog's fields.
 */
package app.device;

import android.widget.NumberPicker;

class TngEndHourFormatter implements NumberPicker.Formatter {
    final TngEndHourPicker owner;

    TngEndHourFormatter(TngEndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public String format(int value) {
        if (value < 10)
            return "0" + value;
        else
            return String.valueOf(value);
    }
}

/*
 * Shows the hour as plain digits with no padding and stores it in the dialog's startHour as a side
 * effect.
 */
package app.device;

import android.widget.NumberPicker;

class PlainStartHourFormatter implements NumberPicker.Formatter {
    final PlainStartHourPicker owner;

    PlainStartHourFormatter(PlainStartHourPicker plainStartHourPicker) {
        this.owner = plainStartHourPicker;
    }

    public String format(int value) {
        owner.dialog.startHour = String.valueOf(value);
        return owner.dialog.startHour;
    }
}

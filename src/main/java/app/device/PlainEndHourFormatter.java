/*
 * Shows the hour as plain digits with no padding and stores it in the dialog's endHour as a side
 * effect.
 */
package app.device;

import android.widget.NumberPicker;

class PlainEndHourFormatter implements NumberPicker.Formatter {
    final PlainEndHourPicker owner;

    PlainEndHourFormatter(PlainEndHourPicker plainEndHourPicker) {
        this.owner = plainEndHourPicker;
    }

    public String format(int value) {
        owner.dialog.endHour = String.valueOf(value);
        return owner.dialog.endHour;
    }
}

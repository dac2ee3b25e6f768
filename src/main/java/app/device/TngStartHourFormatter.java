package app.device;

import android.widget.NumberPicker;

class TngStartHourFormatter implements NumberPicker.Formatter {
    final TngStartHourPicker owner;

    TngStartHourFormatter(TngStartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public String format(int index) {
        if (index < 10)
            owner.dialog.startHour = "0" + index;
        else
            owner.dialog.startHour = String.valueOf(index);

        return owner.dialog.startHour;
    }
}

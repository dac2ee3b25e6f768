package app.device;

import android.widget.NumberPicker;

class TngStartHourFormatter implements NumberPicker.Formatter {
    final TngStartHourPicker owner;

    TngStartHourFormatter(TngStartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public String format(int index) {
        if (index < 10)
            return "0" + index;
        else
            return String.valueOf(index);
    }
}

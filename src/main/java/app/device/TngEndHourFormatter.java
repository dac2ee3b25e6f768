package app.device;

import android.widget.NumberPicker;

class TngEndHourFormatter implements NumberPicker.Formatter {
    final TngEndHourPicker owner;

    TngEndHourFormatter(TngEndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public String format(int index) {
        if (index < 10)
            return "0" + index;
        else
            return String.valueOf(index);
    }
}

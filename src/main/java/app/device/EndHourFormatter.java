package app.device;

import android.widget.NumberPicker;

class EndHourFormatter implements NumberPicker.Formatter {
    final EndHourPicker owner;

    EndHourFormatter(EndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public String format(int index) {
        if (index < 10)
            owner.dialog.endHour = "0" + index;
        else
            owner.dialog.endHour = String.valueOf(index);

        return owner.dialog.endHour;
    }
}

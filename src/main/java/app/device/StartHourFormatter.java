package app.device;

import android.widget.NumberPicker;

class StartHourFormatter implements NumberPicker.Formatter {
    final StartHourPicker owner;

    StartHourFormatter(StartHourPicker startHourPicker) {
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

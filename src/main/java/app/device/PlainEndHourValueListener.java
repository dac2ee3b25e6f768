/*
 * Copies each new picker value into the dialog's endHour as plain digits, so 8 is stored as 8.
 */
package app.device;

import android.widget.NumberPicker;

class PlainEndHourValueListener implements NumberPicker.OnValueChangeListener {
    final PlainEndHourPicker owner;

    PlainEndHourValueListener(PlainEndHourPicker plainEndHourPicker) {
        this.owner = plainEndHourPicker;
    }

    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        owner.dialog.endHour = String.valueOf(newValue);
    }
}

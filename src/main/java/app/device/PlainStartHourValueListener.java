/*
 * Copies each new picker value into the dialog's startHour as plain digits, so 6 is stored as 6.
 */
package app.device;

import android.widget.NumberPicker;

class PlainStartHourValueListener implements NumberPicker.OnValueChangeListener {
    final PlainStartHourPicker owner;

    PlainStartHourValueListener(PlainStartHourPicker plainStartHourPicker) {
        this.owner = plainStartHourPicker;
    }

    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        owner.dialog.startHour = String.valueOf(newValue);
    }
}

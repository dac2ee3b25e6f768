/*
 * Neutral button of the start-hour picker: formats the picked value and writes it into the field,
 * e.g. 6 becomes 06.
 */
package app.device;

import android.content.DialogInterface;

class StartHourConfirmListener implements DialogInterface.OnClickListener {
    final StartHourPicker owner;

    StartHourConfirmListener(StartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new StartHourFormatter(owner).format(owner.picker.getValue()));
    }
}

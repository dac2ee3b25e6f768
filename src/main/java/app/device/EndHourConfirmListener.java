/*
 * Neutral button of the end-hour picker: formats the picked value and writes it into the field,
 * e.g. 7 becomes 07.
 */
package app.device;

import android.content.DialogInterface;

class EndHourConfirmListener implements DialogInterface.OnClickListener {
    final EndHourPicker owner;

    EndHourConfirmListener(EndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new EndHourFormatter(owner).format(owner.picker.getValue()));
    }
}

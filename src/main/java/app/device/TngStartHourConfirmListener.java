/*
 * Neutral button of the TNG start-hour picker: writes the picked hour into the field padded, e.g.
 * 9 becomes 09.
 */
package app.device;

import android.content.DialogInterface;

class TngStartHourConfirmListener implements DialogInterface.OnClickListener {
    final TngStartHourPicker owner;

    TngStartHourConfirmListener(TngStartHourPicker startHourPicker) {
        this.owner = startHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new TngStartHourFormatter(owner).format(owner.picker.getValue()));
    }
}

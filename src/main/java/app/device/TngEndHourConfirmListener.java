/*
 * Neutral button of the TNG end-hour picker: writes the picked hour into the field padded, e.g. 4
 * becomes 04.
 */
package app.device;

import android.content.DialogInterface;

class TngEndHourConfirmListener implements DialogInterface.OnClickListener {
    final TngEndHourPicker owner;

    TngEndHourConfirmListener(TngEndHourPicker endHourPicker) {
        this.owner = endHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new TngEndHourFormatter(owner).format(owner.picker.getValue()));
    }
}

/*
 * Neutral button of the plain end-hour picker: writes the picked hour into the field without
 * padding, e.g. 8 stays 8.
 */
package app.device;

import android.content.DialogInterface;

class PlainEndHourConfirmListener implements DialogInterface.OnClickListener {
    final PlainEndHourPicker owner;

    PlainEndHourConfirmListener(PlainEndHourPicker plainEndHourPicker) {
        this.owner = plainEndHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new PlainEndHourFormatter(owner).format(owner.picker.getValue()));
    }
}

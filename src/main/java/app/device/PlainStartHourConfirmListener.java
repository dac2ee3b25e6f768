/*
 * Neutral button of the plain start-hour picker: writes the picked hour into the field without
 * padding, e.g. 6 stays 6.
 */
package app.device;

import android.content.DialogInterface;

class PlainStartHourConfirmListener implements DialogInterface.OnClickListener {
    final PlainStartHourPicker owner;

    PlainStartHourConfirmListener(PlainStartHourPicker plainStartHourPicker) {
        this.owner = plainStartHourPicker;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.field.setText(new PlainStartHourFormatter(owner).format(owner.picker.getValue()));
    }
}

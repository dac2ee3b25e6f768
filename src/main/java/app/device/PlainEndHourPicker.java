/*
 * Opens a 0 to 23 hour picker for the TNG timed switch's end field, unpadded to match that
 * setting's loaded form. It starts at 0 whatever the field shows, and the picker field must be set
 * here before the confirm listener reads it.
 */
package app.device;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

class PlainEndHourPicker implements View.OnClickListener {
    final DeviceSettingsDialog dialog;
    final EditText field;
    NumberPicker picker;

    PlainEndHourPicker(DeviceSettingsDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.field = editText;
    }

    public void onClick(View v) {
        picker = new NumberPicker(dialog.context);
        picker.setMaxValue(23);
        picker.setMinValue(0);
        // Blocking descendant focus keeps the keyboard from opening over the picker.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(new PlainEndHourFormatter(this));
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
            }
        });
        picker.setOnValueChangedListener(new PlainEndHourValueListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context);
        builder.setTitle(dialog.context.getResources().getString(2131492982)).setView(picker)
                .setNeutralButton(dialog.context.getResources().getString(2131493046), new PlainEndHourConfirmListener(this));

        builder.create();
        builder.show();
    }
}

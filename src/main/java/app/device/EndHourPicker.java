/*
 * Opens a 0 to 23 hour picker for the WTWD schedule's end field, starting at 0 whatever the field
 * shows. The picker is kept in a field because the confirm listener reads its value, so that
 * listener works only after onClick. Its formatter and value listener both write the dialog's
 * endHour.
 */
package app.device;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

class EndHourPicker implements View.OnClickListener {
    final DeviceSettingsDialog dialog;
    final EditText field;
    NumberPicker picker;

    EndHourPicker(DeviceSettingsDialog dialog, EditText editText) {
        this.dialog = dialog;
        this.field = editText;
    }

    public void onClick(View v) {
        picker = new NumberPicker(dialog.context);
        picker.setMaxValue(23);
        picker.setMinValue(0);
        // Blocking descendant focus keeps the picker's text input from opening the keyboard;
        // values change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(new EndHourFormatter(this));
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
            }
        });
        picker.setOnValueChangedListener(new EndHourValueListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context);
        builder.setTitle(dialog.context.getResources().getString(2131492982)).setView(picker)
                .setNeutralButton(dialog.context.getResources().getString(2131493046), new EndHourConfirmListener(this));

        builder.create();
        builder.show();
    }
}

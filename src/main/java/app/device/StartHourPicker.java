/*
 * Opens a 0 to 23 hour picker for the WTWD schedule's start field, starting at 0 whatever the
 * field shows. The picker is kept in a field because the confirm listener reads its value, so that
 * listener works only after onClick. Its formatter and value listener both write the dialog's
 * startHour.
 */
package app.device;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

class StartHourPicker implements View.OnClickListener {
    final DeviceSettingsDialog dialog;
    final EditText field;
    NumberPicker picker;

    StartHourPicker(DeviceSettingsDialog dialog, EditText editText) {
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
        picker.setFormatter(new StartHourFormatter(this));
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
            }
        });
        picker.setOnValueChangedListener(new StartHourValueListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context);
        builder.setTitle(dialog.context.getResources().getString(2131492984)).setView(picker)
                .setNeutralButton(dialog.context.getResources().getString(2131493046), new StartHourConfirmListener(this));

        builder.create();
        builder.show();
    }
}

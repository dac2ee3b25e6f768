/*
 * Opens an hour picker dialog for the end-hour field; the confirm listener reads its value back
 * through this object's picker and hourEdit fields.
 */
package com.fw.niuyang.okt.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.fw.niuyang.okt.R;

/**
 * Click handler for the end-hour field. It opens a 0 to 23 picker whose value is written into the
 * field on OK.
 */
class EndHourPicker implements View.OnClickListener {
    final DeviceTracking tracking;
    final EditText hourEdit;
    NumberPicker picker;

    EndHourPicker(DeviceTracking tracking, EditText hourEdit) {
        this.tracking = tracking;
        this.hourEdit = hourEdit;
    }

    @Override
    public void onClick(View view) {
        // A new picker is built on every tap, and the picker field is replaced before the confirm
        // listener can read it, so OK always reads the picker that is on screen.
        picker = new NumberPicker(tracking);
        picker.setMaxValue(23);
        picker.setMinValue(0);
        // Blocking descendant focus keeps the picker's inner text box from taking focus, so values
        // change by scrolling rather than by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(new EndHourFormatter(this));
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {

            }
        });
        picker.setOnValueChangedListener(new EndHourChangeListener(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(tracking);
        builder.setTitle(tracking.getResources().getString(R.string.hint_select_end_hour))
                .setView(picker)
                .setNeutralButton(tracking.getResources().getString(R.string.bt_ok), new EndHourConfirmListener(this));
        builder.create();
        builder.show();
    }
}

/*
 * Edits three time slots, each with an on/off toggle; the third slot also carries a
 * seven-character repeat code. onCreate binds the views and toggles, then loadClock splits the
 * incoming clock extra into the slots. Tapping a slot opens EditClock for a result, and
 * onActivityResult writes the returned time back, plus the repeat code for slot three. saveClock
 * joins the slots into one comma-separated string and returns it as data with RESULT_OK.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.niuyang.okt.R;

public class Clock extends Activity implements View.OnClickListener {
	private TextView time1Text;
	private TextView time2Text;
	private TextView time3Text;
	private ToggleButton toggle1;
	private ToggleButton toggle2;
	private ToggleButton toggle3;
	private TextView onLabel1;
	private TextView offLabel1;
	private TextView onLabel2;
	private TextView offLabel2;
	private TextView onLabel3;
	private TextView offLabel3;
	private TextView repeatText;
	private Button confirmButton;
	/**
	 * Each is 1 while its toggle is checked and 0 otherwise. Only the bindToggle listeners change
	 * them, and saveClock writes them into each entry.
	 */
	private int enabled1 = 0, enabled2 = 0, enabled3 = 0;
	/**
	 * Seven characters of 1 or 0. refreshRepeatText reads all seven positions, so a shorter code
	 * throws.
	 */
	private String repeatCode = "0000000";
	private String[] times = new String[3];

	/**
	 * Builds time-flag-1,time-flag-2,time-flag-3-repeat. An empty slot keeps its comma but leaves
	 * its field empty, so loadClock still finds three fields. For example, with only slot 2 filled
	 * with time text T and switched on, the result is ,T-1-2, and nothing follows the third slot.
	 */
	private void saveClock() {
		String confirmString = "";
		String entry1 = time1Text.getText().toString().trim() + "-" + enabled1
				+ "-" + "1";
		String entry2 = time2Text.getText().toString().trim() + "-" + enabled2
				+ "-" + "2";
		String entry3 = time3Text.getText().toString().trim() + "-" + enabled3
				+ "-" + "3" + "-" + repeatCode;
		if (!TextUtils.isEmpty(time1Text.getText().toString().trim()))
			confirmString = confirmString + entry1 + ",";
		else
			confirmString = confirmString + ",";
		if (!TextUtils.isEmpty(time2Text.getText().toString().trim()))
			confirmString = confirmString + entry2 + ",";
		else
			confirmString = confirmString + ",";
		if (!TextUtils.isEmpty(time3Text.getText().toString().trim()))
			confirmString = confirmString + entry3;

		Intent intent = new Intent();
		intent.putExtra("data", confirmString);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Splitting with limit -1 keeps trailing empty fields, so a string ending in a comma still
	 * gives three entries. The string needs at least two commas, or reading clocks[2] fails. A
	 * missing or empty extra leaves every slot blank.
	 */
	private void loadClock() {
		String clockStr = getIntent().getStringExtra("clock");
		if (TextUtils.isEmpty(clockStr))
			return;
		String[] clocks = clockStr.split(",", -1);
		if (!TextUtils.isEmpty(clocks[0]))
			applyClockEntry(clocks[0], time1Text, toggle1, enabled1);
		if (!TextUtils.isEmpty(clocks[1]))
			applyClockEntry(clocks[1], time2Text, toggle2, enabled2);
		if (!TextUtils.isEmpty(clocks[2]))
			applyClockEntry(clocks[2], time3Text, toggle3, enabled3);
	}

	/**
	 * INVISIBLE keeps the hidden label's space, so swapping the on and off labels does not shift
	 * the layout. index picks which enabled field this toggle drives.
	 */
	private void bindToggle(ToggleButton toggle, final TextView onView, final TextView offView, final int index) {
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					onView.setVisibility(View.VISIBLE);
					offView.setVisibility(View.INVISIBLE);
					switch (index) {
						case 1:
							enabled1 = 1;
							break;
						case 2:
							enabled2 = 1;
							break;
						case 3:
							enabled3 = 1;
							break;
					}
				} else {
					onView.setVisibility(View.INVISIBLE);
					offView.setVisibility(View.VISIBLE);
					switch (index) {
						case 1:
							enabled1 = 0;
							break;
						case 2:
							enabled2 = 0;
							break;
						case 3:
							enabled3 = 0;
							break;
					}
				}
			}
		});
	}

	/**
	 * Each 1 in repeatCode adds the label for that position, in order. For example, 1000001 shows
	 * the first and seventh labels; the last label gets no trailing space.
	 */
	private void refreshRepeatText() {
		String text = "";
		if (repeatCode.charAt(0) == '1')
			text = text + getResources().getString(2131493351) + " ";
		if (repeatCode.charAt(1) == '1')
			text = text + getResources().getString(2131493203) + " ";
		if (repeatCode.charAt(2) == '1')
			text = text + getResources().getString(2131493362) + " ";
		if (repeatCode.charAt(3) == '1')
			text = text + getResources().getString(2131493393) + " ";
		if (repeatCode.charAt(4) == '1')
			text = text + getResources().getString(2131493361) + " ";
		if (repeatCode.charAt(5) == '1')
			text = text + getResources().getString(2131493131) + " ";
		if (repeatCode.charAt(6) == '1') {
			text = text + getResources().getString(2131493306);
		}
		this.repeatText.setText(text);
	}

	/**
	 * Splits on dashes into time, enabled flag, slot number and, for the third slot only, the
	 * repeat code, so the time text must hold no dash. The slot number is not read. Checking the
	 * toggle fires its bindToggle listener when the state changes, and that listener sets the
	 * matching enabled field.
	 */
	private void applyClockEntry(String clockStr, TextView timeText, ToggleButton toggle, int enabled) {
		String[] fields = clockStr.split("-");
		timeText.setText(fields[0]);
		if (Integer.valueOf(fields[1]).intValue() == 1)
			toggle.setChecked(true);
		else {
			toggle.setChecked(false);
		}
		if (fields.length == 4)
			this.repeatCode = fields[3];
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch falls outside its
	 * window bounds. The comparisons are strict, so a touch exactly on an edge counts as outside.
	 * A null or non-EditText view gives false.
	 */
	public boolean isOutsideEditText(View v, MotionEvent event) {

		if (v != null && (v instanceof EditText)) {

			int[] leftTop = {0, 0};

			v.getLocationInWindow(leftTop);

			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if ((event.getX() > left) && (event.getX() < right)
					&& (event.getY() > top) && (event.getY() < bottom)) {
				return false;

			} else {
				return true;
			}

		}

		return false;

	}

	/**
	 * Only ACTION_DOWN can hide the keyboard, and it still goes through the normal dispatch. Other
	 * actions go to the window first and fall back to onTouchEvent when the window does not
	 * consume them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();
			if (isOutsideEditText(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

			}
			return super.dispatchTouchEvent(event);

		}

		if (getWindow().superDispatchTouchEvent(event)) {

			return true;

		}

		return onTouchEvent(event);

	}

	/**
	 * Request codes match the slots opened in onClick. Only slot three's result carries a repeat
	 * code, so only that case refreshes the day text. A cancelled editor leaves its slot
	 * unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					times[0] = data.getStringExtra("time");
					time1Text.setText(times[0]);
					System.out.println(times[0] + "  ggg "
							+ time1Text.getText().toString());
				}
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					times[1] = data.getStringExtra("time");
					time2Text.setText(times[1]);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					repeatCode = data.getStringExtra("str");
					times[2] = data.getStringExtra("time");
					time3Text.setText(times[2]);
					refreshRepeatText();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.save_btn:
				saveClock();
				break;
			// type is sent as the string 0, 1 or 2 to name the slot, along with the slot's current
			// trimmed time text.
			case R.id.clock1:
				Intent i = new Intent(Clock.this, EditClock.class);
				i.putExtra("type", String.valueOf(0));
				i.putExtra("time", time1Text.getText().toString().trim());
				startActivityForResult(i, 0);
				break;
			case R.id.clock2:
				Intent j = new Intent(Clock.this, EditClock.class);
				j.putExtra("type", String.valueOf(1));
				j.putExtra("time", time2Text.getText().toString().trim());
				startActivityForResult(j, 1);
				break;
			case R.id.clock3:
				Intent k = new Intent(Clock.this, EditClock.class);
				k.putExtra("type", String.valueOf(2));
				k.putExtra("time", time3Text.getText().toString().trim());
				k.putExtra("str", repeatCode);
				startActivityForResult(k, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296300);
		TextView title = (TextView) findViewById(R.id.device_name);
		// Camera sends type 2 for one reminder kind and 1 for the other. A missing extra defaults
		// to 1.
		if (getIntent().getIntExtra("type", 1) == 2) {
			title.setText(2131493201);
		} else {
			title.setText(2131493004);
		}
		confirmButton = ((Button) findViewById(R.id.save_btn));
		time1Text = ((TextView) findViewById(R.id.clock1));
		time2Text = ((TextView) findViewById(R.id.clock2));
		time3Text = ((TextView) findViewById(R.id.clock3));
		onLabel1 = ((TextView) findViewById(R.id.clockOn1));
		offLabel1 = ((TextView) findViewById(R.id.clockOff1));
		onLabel2 = ((TextView) findViewById(R.id.clockOn2));
		offLabel2 = ((TextView) findViewById(R.id.clockOff2));
		onLabel3 = ((TextView) findViewById(R.id.clockOn3));
		offLabel3 = ((TextView) findViewById(R.id.clockOff3));
		this.repeatText = ((TextView) findViewById(R.id.dayText));
		toggle1 = ((ToggleButton) findViewById(R.id.toggle1));
		toggle2 = ((ToggleButton) findViewById(R.id.toggle2));
		toggle3 = ((ToggleButton) findViewById(R.id.toggle3));
		// Bound before loadClock, so the setChecked calls that loadClock makes also update the
		// enabled fields.
		bindToggle(toggle1, onLabel1, offLabel1, 1);
		bindToggle(toggle2, onLabel2, offLabel2, 2);
		bindToggle(toggle3, onLabel3, offLabel3, 3);
		findViewById(R.id.back).setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		time1Text.setOnClickListener(this);
		time2Text.setOnClickListener(this);
		time3Text.setOnClickListener(this);
		loadClock();
	}

	@Override
	protected void onResume() {
		// Runs after onCreate, so the day text shows any repeat code that loadClock read.
		super.onResume();
		refreshRepeatText();
	}
}

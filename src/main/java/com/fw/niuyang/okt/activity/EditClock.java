/*
 * Edits one clock time, plus a seven-day repeat pattern when the "type" extra is "2", and returns
 * them to the caller. onCreate reads the "type", "str" and "time" extras, sets the title from
 * type, sets up a 24-hour TimePicker and binds seven checkboxes to positions 0–6 of repeatDays, a
 * string of '0' and '1' flags rewritten on each check change. Confirming returns RESULT_OK with
 * "time" as "HH:mm" and, for type "2", "str". Touches outside a focused EditText hide the soft
 * keyboard.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class EditClock extends Activity implements View.OnClickListener {
    private TimePicker timePicker;
    private LinearLayout repeatLayout;
    private CheckBox dayBox0, dayBox1, dayBox2, dayBox3, dayBox4, dayBox5, dayBox6;
    /**
     * The "0000000" default is replaced in onCreate by the "str" extra, which may be null or
     * empty.
     */
    private String repeatDays = "0000000",type;
    private TextView titleView;
    private Button confirmButton;
    private int hour, minute;



    /**
     * When repeatDays is non-empty it must be longer than day. The checked state is set before the
     * listener is attached, so loading it does not rewrite repeatDays.
     */
    private void initDayBox(final CheckBox checkbox, final int day) {
        if(!TextUtils.isEmpty(repeatDays)) {
            checkbox.setChecked(repeatDays.charAt(day) == '1');
        } else {
            checkbox.setChecked(false);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean checked) {
                if(checked) {
                    setDayFlag('1', day);
                } else {
                    setDayFlag('0', day);
                }
            }
        });
    }

    /**
     * Rebuilds repeatDays with one position replaced and its length kept; for example "0000000"
     * with flag '1' and day 2 becomes "0010000".
     */
    private void setDayFlag(char flag, int day) {
        int len = repeatDays.length();
        char[] days = new char[len];
        for (int i=0; i<repeatDays.length(); i++) {
            days[i] = repeatDays.charAt(i);
        }
        days[day] = flag;
        repeatDays = "";
        for(int i=0;i <len; i++ ) {
            repeatDays += days[i];
        }
    }


    private void returnResult() {
        // Clearing focus commits a value still being typed into the picker before it is read.
        timePicker.clearFocus();
        hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();
        // Both parts are zero-padded to two digits: hour 7 and minute 5 give "07:05", and 13 and
        // 45 give "13:45".
        String time = hour < 10 ? "0"+hour+":" : String.valueOf(hour)+":";
        time = minute < 10 ? time+"0"+minute : time+minute;
        Intent intent = new Intent();
        intent.putExtra("time", time);
        // Only type "2" returns the repeat pattern; other types return just the time.
        if (type.equals(String.valueOf(2))){
            intent.putExtra("str",repeatDays);
            System.out.println(time+"   "+repeatDays);
        }
        System.out.println(time+"   ");
        setResult(RESULT_OK, intent);

        finish();
    }
    //点击空白，使输入法消失。
    public boolean  isOutsideEditText (View view,MotionEvent event){
        // Returns true only when the view is an EditText and the touch lies outside its on-screen
        // rectangle; a point on the edge counts as outside. Both rectangle and touch are in window
        // coordinates.
        if(view != null && view instanceof EditText){
            int[] location = {0,0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if(event.getX() > left && event.getX() < right && event.getY() > top &&  event.getY()<bottom){
                return false;
            }else{
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The keyboard check runs only on ACTION_DOWN, so a gesture is checked once, at its start.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isOutsideEditText(view, event)) {
                InputMethodManager manager;
                manager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // view is non-null here, because isOutsideEditText returns true only for an
                // EditText.
                if(manager!=null)
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(event);
        }
        // For other actions this repeats Activity.dispatchTouchEvent, which calls
        // onUserInteraction only for ACTION_DOWN, so bypassing super loses nothing.
        return getWindow().superDispatchTouchEvent(event) || onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        // The control with the same id as the back control in ImageShow and DeviceZone only closes
        // the screen, while the confirm button returns the result.
        switch(view.getId()) {
            case 2131165331:
                finish();
                break;
            case 2131165325:
                returnResult();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131296319);

        Intent intent = getIntent();
        // The caller must pass type; "2", "1" and "0" each pick a title, and only "2" shows the
        // repeat-day row.
        type = intent.getStringExtra("type");
        repeatDays = intent.getStringExtra("str");
        String time = intent.getStringExtra("time");


        repeatLayout = (LinearLayout)findViewById(2131165623);
        titleView = (TextView) findViewById(2131165893);
        if (type.equals(String.valueOf(2))) {
            titleView.setText(2131493066);
            repeatLayout.setVisibility(View.VISIBLE);
        } else if (type.equals(String.valueOf(1))) {
            titleView.setText(2131493070);
        } else if (type.equals(String.valueOf(0))) {
            titleView.setText(2131493329);
        }

        confirmButton = (Button) findViewById(2131165325);
        timePicker = (TimePicker) findViewById(2131165889);
        timePicker.setIs24HourView(true);
        // The "time" extra is "H:mm" or "HH:mm"; an empty one (no clock yet) leaves the picker at its default.
        if (!TextUtils.isEmpty(time)) {
            // "7:05" gives hour 7 and minute 5.
            hour = Integer.valueOf(time.split(":")[0]);
            minute = Integer.valueOf(time.split(":")[1]);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
        // Keeps hour and minute current, although returnResult reads the picker again before
        // building the result.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timepicker, int h, int m) {
                hour = h;
                minute = m;
            }
        });

        // The order of these fields fixes each box's position in repeatDays; which day each box
        // stands for is set by the layout.
        dayBox0 = (CheckBox)findViewById(2131165387);
        dayBox1 = (CheckBox)findViewById(2131165380);
        dayBox2 = (CheckBox)findViewById(2131165391);
        dayBox3 = (CheckBox)findViewById(2131165393);
        dayBox4 = (CheckBox)findViewById(2131165389);
        dayBox5 = (CheckBox)findViewById(2131165371);
        dayBox6 = (CheckBox)findViewById(2131165385);
        // Runs after repeatDays has been read from the intent, so each box starts from the
        // caller's pattern.
        initDayBox(dayBox0, 0);
        initDayBox(dayBox1, 1);
        initDayBox(dayBox2, 2);
        initDayBox(dayBox3, 3);
        initDayBox(dayBox4, 4);
        initDayBox(dayBox5, 5);
        initDayBox(dayBox6, 6);

        findViewById(2131165331).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
}

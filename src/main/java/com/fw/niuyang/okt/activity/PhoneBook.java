/*
 * Passes one phone-book text through an edit: the caller sends it in as "dhb", the user edits it,
 * and save returns the trimmed text as "dhbs" with RESULT_OK.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.niuyang.okt.R;

/** Edits the device's phone book, given as extra "dhb"; saving returns it as extra "dhbs". */
public class PhoneBook extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_book);

        final EditText input = (EditText) findViewById(R.id.phone_book_input);
        // Filled once, at creation, from the caller's extra.
        input.setText(getIntent().getStringExtra("dhb"));

        findViewById(R.id.leftImageId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without setResult, so the caller gets RESULT_CANCELED and no data.
                finish();
            }
        });

        findViewById(R.id.phone_book_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Trimmed before returning; an emptied box returns an empty string, not a missing
                // extra.
                data.putExtra("dhbs", input.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}

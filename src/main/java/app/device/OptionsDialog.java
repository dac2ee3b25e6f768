package app.device;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.fw.niuyang.okt.R;

/**
 * A dialog of two actions and a cancel button under the title given. The caller labels the
 * buttons and wires the two actions; cancel closes the dialog.
 */
public class OptionsDialog extends Dialog {
    public Button deleteOneButton;
    public Button deleteAllButton;
    public Button cancelButton;

    public OptionsDialog(Context context, int titleId) {
        super(context);
        setTitle(titleId);
        setContentView(R.layout.options_dialog);
        deleteOneButton = (Button) findViewById(R.id.options_first);
        deleteAllButton = (Button) findViewById(R.id.options_second);
        cancelButton = (Button) findViewById(R.id.options_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}

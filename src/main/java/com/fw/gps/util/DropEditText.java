package com.fw.gps.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

/**
 * An EditText with a drop-down list under it: the arrow drawn at its right end (android:drawableRight) opens
 * the list of the adapter it is given; the adapter's rows handle their own taps.
 */
public class DropEditText extends EditText {
    private ListPopupWindow popup;

    public DropEditText(Context context) {
        super(context);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(BaseAdapter adapter) {
        popup = new ListPopupWindow(getContext());
        popup.setAdapter(adapter);
        popup.setAnchorView(this);
        popup.setModal(true);
    }

    public void showDropDown() {
        if (popup != null && !popup.isShowing()) {
            popup.show();
        }
    }

    public void dismissDropDown() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable arrow = getCompoundDrawables()[2];
        if (event.getAction() == MotionEvent.ACTION_UP && arrow != null
                && event.getX() >= getWidth() - getPaddingRight() - arrow.getBounds().width()) {
            showDropDown();
            return true;
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Adds a right-pointing arrow image to a SingleControl. Every constructor passes straight to the
 * parent, and the image is set in init after the parent's init has finished.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.R;

public class ButtonControl extends SingleControl {
    public ButtonControl(Context context) {
        super(context);
    }

    public ButtonControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // This is the same drawable that the combo box and panel controls show while collapsed, so
        // a plain button looks like a closed expandable row.
        setImage(R.drawable.ic_keyboard_arrow_right_white_36dp);
    }
}

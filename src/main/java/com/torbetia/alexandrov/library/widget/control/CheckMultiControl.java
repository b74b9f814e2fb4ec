/*
 * Reads the inherited integer value as a bit mask. An item counts as selected when its value
 * shares any bit with m_value, so several items can show as selected at once.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class CheckMultiControl extends StateMultiControl {

    public CheckMultiControl(Context context) {
        super(context);
    }

    public CheckMultiControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckMultiControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckMultiControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean isItemSelected(int item) {
        // With m_value 5 (binary 101), item 4 gives 4 & 5 = 4 and is selected, while item 2 gives
        // 0 and is not. Item 0 can never be selected.
        return (item & m_value) != 0;
    }
}

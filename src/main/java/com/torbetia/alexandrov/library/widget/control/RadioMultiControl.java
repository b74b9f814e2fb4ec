/*
 * The single-choice form of StateMultiControl. init sets the selection type to Single after the
 * parent's init. An item counts as selected only when its value equals m_value exactly.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class RadioMultiControl extends StateMultiControl {
    public RadioMultiControl(Context context) {
        super(context);
    }

    public RadioMultiControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioMultiControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RadioMultiControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // Assigned after super.init, so it replaces any selection type set earlier in that chain.
        m_selectionType = SelectionType.Single;
    }

    @Override
    protected boolean isItemSelected(int item) {
        // With m_value 2, only item 2 is selected. Item 3 is not, though it would be under the
        // bit-mask test of the check variant.
        return item == m_value;
    }
}

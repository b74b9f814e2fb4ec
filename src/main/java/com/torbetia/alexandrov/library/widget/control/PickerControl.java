/*
 * A numeric stepper bound to a float setting. An item's tag gives the direction: a positive tag
 * adds m_valueStep and any other tag subtracts it. The result is clamped to the range from
 * m_valueMin to m_valueMax. refresh loads the stored value, with 0 as the fallback, and clamps it.
 * A click saves the new value only when it differs from the old one by more than half a step.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

public class PickerControl extends MultiControl {
    protected float m_valueMin;
    protected float m_valueMax;
    protected float m_valueStep;

    /**
     * The current value, always kept within the min and max range after refresh or a click.
     */
    protected float m_value;

    public PickerControl(Context context) {
        super(context);
    }

    public PickerControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PickerControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // Without attributes, the range is 0 to 1 in steps of 1.
        m_valueMin = 0;
        m_valueMax = 1;
        m_valueStep = 1;

        m_value = 0;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PickerControl, 0, 0);
            m_valueMin = ta.getFloat(R.styleable.PickerControl_valueMin, 0);
            m_valueMax = ta.getFloat(R.styleable.PickerControl_valueMax, 1);
            m_valueStep = ta.getFloat(R.styleable.PickerControl_valueStep, 1);

            ta.recycle();
        }
    }

    @Override
    public void refresh() {
        // A stored value outside the range is clamped here but not written back.
        m_value = boundValue(LibraryApplication.getInstance().getSettingsManager()
                .get(m_settingsKey, 0f));

        super.refresh();
    }

    @Override
    protected void onClickItem(int value) {
        float oldValue = m_value;

        float newValue = value > 0
                ? oldValue + m_valueStep
                : oldValue - m_valueStep;
        newValue = boundValue(newValue);

        // Half a step is the tolerance that detects a clamped no-op. With min 0, max 1, step 1 and
        // value 1, "+" gives 2, which clamps to 1 with difference 0, so nothing is saved. "-"
        // gives 0 with difference 1 > 0.5, so 0 is saved.
        if (Math.abs(m_value - newValue) > m_valueStep / 2) {
            m_value = newValue;
            LibraryApplication.getInstance().getSettingsManager().set(m_settingsKey, m_value);
        }
    }

    /**
     * Clamps without rounding to the step. With range 0 to 10, -3 becomes 0, 12 becomes 10 and 4.5
     * stays 4.5.
     */
    protected float boundValue(float value) {
        float result = value;

        if (value < m_valueMin) {
            result = m_valueMin;
        } else if (value > m_valueMax) {
            result = m_valueMax;
        }

        return result;
    }
}

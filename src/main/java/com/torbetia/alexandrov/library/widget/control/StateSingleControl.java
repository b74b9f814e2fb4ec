/*
 * Adds an on/off state to a single-image control: the image is tinted with m_foreColorOn when on
 * and with m_foreColor when off. setState stores the flag and calls update. update runs the base
 * tint first and then overwrites it with the state colour, so the state colour is the one that
 * shows.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.R;

// ********************************************************************************************************************
//
// public abstract class StateSingleControl
//
// ********************************************************************************************************************
public abstract class StateSingleControl extends SingleControl
{
    // ****************************************************************************************************************
    // Protected fields
    // ****************************************************************************************************************
    protected boolean m_on;
    /**
     * Colour of the image while m_on is true; read from the foreColorOn attribute.
     */
    protected int m_foreColorOn;

    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public StateSingleControl(Context context) {
        super(context);
    }

    public StateSingleControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StateSingleControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateSingleControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Exposes the inherited m_settingsKey to callers.
     */
    public String getSettingsKey() {
        return m_settingsKey;
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // Every state control starts off; the on colour defaults to textColor when the attribute,
        // or every attribute, is missing.
        m_on = false;
        m_foreColorOn = ContextCompat.getColor(context, R.color.textColor);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateSingleControl, 0, 0);
            m_foreColorOn = a.getColor(R.styleable.StateSingleControl_foreColorOn, m_foreColorOn);
            a.recycle();
        }
    }

    /**
     * Each state change goes straight through update, so the tint follows the new flag at once;
     * SortControl extends this to swap its icon as well.
     */
    protected void setState(boolean on) {
        m_on = on;
        update();
    }

    @Override
    protected void update() {
        super.update();

        // Must come after super.update, whose tint with m_foreColor would otherwise be the one
        // that shows; both tints use SRC_IN, so only the colour differs.
        ivImage.setColorFilter(m_on ? m_foreColorOn : m_foreColor, PorterDuff.Mode.SRC_IN);
    }
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

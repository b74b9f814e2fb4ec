/*
 * Base for labelled setting widgets built on LinearLayout. Each constructor calls init and then
 * refresh. Subclasses inflate their layout, read attributes and find views in init, and load
 * stored values in refresh, which ends in update to apply m_foreColor. These calls run inside the
 * base constructor, so a subclass field initializer would run afterwards and overwrite anything
 * init assigned. setForeColor stores a new color and runs update again.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

public abstract class Control extends LinearLayout {
    /**
     * Set to "" when attributes exist but settingsKey is absent. It stays null when the control is
     * built without attributes.
     */
    protected String m_settingsKey;
    protected int m_foreColor;

    protected TextView tvText;

    public Control(Context context) {
        super(context);
        // Overridden init and refresh run here, before any subclass constructor body.
        init(context, null);
        refresh();
    }

    public Control(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        refresh();
    }

    public Control(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        refresh();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Control(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
        refresh();
    }

    protected void init(Context context, AttributeSet attrs) {
        inflateView(context, attrs);

        // The inflated layout must contain a tv_text view, because it is used immediately below.
        tvText = (TextView) findViewById(R.id.tv_text);

        Typeface tf = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_CONTROL);
        tvText.setTypeface(tf);

        // Without foreColor, or without any attributes, the theme's textColor resource is used.
        m_foreColor = ContextCompat.getColor(context, R.color.textColor);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Control, 0, 0);

            String text = ta.getString(R.styleable.Control_android_text);
            if (text != null) {
                tvText.setText(text);
            }

            m_foreColor = ta.getColor(R.styleable.Control_foreColor, m_foreColor);

            float textSize = ta.getDimension(R.styleable.Control_android_textSize, 0);
            // A size of 0 means the attribute is absent. Only sizes above 1 pixel replace the
            // layout's own size, and they are applied in pixels because getDimension has already
            // converted them.
            if (textSize > 1) {
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            m_settingsKey = ta.getString(R.styleable.Control_settingsKey);
            if (m_settingsKey == null) {
                m_settingsKey = "";
            }

            ta.recycle();
        }
    }

    /**
     * Subclasses reload their settings first and call super.refresh last, so update sees the new
     * values.
     */
    public void refresh() {
        update();
    }

    protected void update() {
        tvText.setTextColor(m_foreColor);
    }

    /**
     * Inflates the layoutId attribute into this view. It returns null when there are no attributes
     * or layoutId is 0. Subclasses with a fixed layout override this method.
     */
    protected View inflateView(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Control, 0, 0);
            int layoutId = ta.getResourceId(R.styleable.Control_layoutId, 0);
            ta.recycle();

            if (layoutId != 0) {
                return inflate(context, layoutId, this);
            }
        }

        return null;
    }

    /**
     * update rereads no settings, so changing the color only redraws.
     */
    public void setForeColor(int foreColor) {
        m_foreColor = foreColor;

        update();
    }
}

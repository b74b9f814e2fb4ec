/*
 * Base for item views that can show a selected state; StateMultiControl.updateItems calls select
 * on them. Every constructor calls init, which inflates the subclass's layout through inflateView,
 * so the child views exist when construction ends. select and setForeColor do nothing here and are
 * left for subclasses to override.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// ********************************************************************************************************************
//
// public abstract class StateControlItem
//
// ********************************************************************************************************************
public abstract class StateControlItem extends FrameLayout
{
    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public StateControlItem(Context context) {
        super(context);
        // init runs before any subclass field initializers, so fields that an overriding init
        // assigns must have no initializers, or those would overwrite what init set.
        init(context, null);
    }

    public StateControlItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StateControlItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateControlItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Receives whether this item's value counts as selected; does nothing in the base class.
     */
    public void select(boolean on) {
    }

    /**
     * Does nothing by default; subclasses that need a colour override it.
     */
    public void setForeColor(int foreColor) {
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    protected void init(Context context, AttributeSet attrs) {
        inflateView(context, attrs);
    }

    /**
     * Subclasses attach their layout to this view here; init does not use the returned view.
     */
    protected abstract View inflateView(Context context, AttributeSet attrs);
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

/*
 * Multi-item selector whose value is a bit set stored under a settings key, each item adding its
 * own bits. refresh loads the stored value and keeps it only when the bits outside m_valueMask
 * equal m_valueId, so several controls can share one key. A click on an item computes the new
 * value by the selection rule, saves it with m_valueId ORed back in, recolours the items and
 * notifies the listener. Subclasses decide through isItemSelected which values count as selected.
 * updateItems shows the result by selecting item views or tinting text and image views.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

// ********************************************************************************************************************
//
// public abstract class StateMultiControl
//
// ********************************************************************************************************************
public abstract class StateMultiControl extends MultiControl
{
    // ****************************************************************************************************************
    // Interfaces
    // ****************************************************************************************************************
    public interface IFlagsMultiControlListener
    {
        /**
         * Reported when a click leaves the value unchanged, with the current value.
         */
        void onClick(StateMultiControl control, int newValue);
        /**
         * Reported after a click changed, saved and redrawn the value.
         */
        void onStateChanged(StateMultiControl control, int newValue);
    }

    // ****************************************************************************************************************
    // Types
    // ****************************************************************************************************************
    public enum SelectionType
    {
        Any(0),
        NoOne(1),
        Single(2),
        NotEmpty(3),
        SingleOrEmpty(4);

        private int m_id;

        SelectionType(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * Returns null when no constant has the given id.
         */
        public static SelectionType fromInt(int id) {
            for (SelectionType type : values()) {
                if (type.m_id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    // ****************************************************************************************************************
    // Protected fields
    // ****************************************************************************************************************
    protected IFlagsMultiControlListener m_listener;
    protected SelectionType m_selectionType;
    /**
     * Bits outside the mask that mark a stored value as this control's; ORed into every save.
     */
    protected int m_valueId;
    /**
     * Bits that hold this control's value; the default 0xFFFFFFFF covers all of them, so ~mask is
     * 0 and refresh matches only when m_valueId is 0.
     */
    protected int m_valueMask;

    protected int m_value;

    protected int m_foreColorSelected;

    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public StateMultiControl(Context context) {
        super(context);
    }

    public StateMultiControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StateMultiControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateMultiControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(IFlagsMultiControlListener listener) {
        m_listener = listener;
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        m_valueMask = 0xFFFFFFFF;
        m_valueId = 0;
        // Without attributes a click toggles its item's bit, as Any does.
        m_selectionType = SelectionType.Any;

        m_listener = null;

        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateMultiControl, 0, 0);
            m_selectionType = SelectionType.fromInt(a.getInteger(R.styleable.StateMultiControl_selectionType, SelectionType.Any.toInt()));
            m_valueMask = a.getInteger(R.styleable.StateMultiControl_valueMask, 0xFFFFFFFF);
            m_valueId = a.getInteger(R.styleable.StateMultiControl_valueId, 0);
            m_foreColorSelected = a.getColor(R.styleable.StateMultiControl_foreColorSelected,
                    ContextCompat.getColor(context, R.color.textColor));
            a.recycle();
        }
    }

    @Override
    public void refresh() {
        // Example: mask 0x0F, id 0x100 and stored 0x105 give 0x105 & ~0x0F = 0x100, which matches,
        // so m_value becomes 0x05; stored 0x205 would set it to 0.
        int storedState = LibraryApplication.getInstance().getSettingsManager().get(m_settingsKey);
        // The stored value applies only when the bits outside the mask match this control's id
        if ((storedState & ~m_valueMask) == m_valueId) {
            m_value = (storedState & m_valueMask);
        } else {
            m_value = 0;
        }
        super.refresh();
    }

    @Override
    public void update() {
        super.update();

        updateItems();
    }

    @Override
    protected void onClickItem(int value) {
        // Toggling the clicked bit is the Any result, which the cases below replace. With m_value
        // 0b011 and a click on 0b010: Any and NotEmpty give 0b001, Single and SingleOrEmpty give
        // 0b010, and NoOne gives 0.
        int newValue = (m_value ^ value);
        switch (m_selectionType) {
            case Single:
                newValue = value;
                break;
            case NoOne:
                newValue = 0;
                break;
            // Clicking the only set bit would clear everything, so that bit stays set and the
            // value does not change.
            case NotEmpty:
                if (newValue == 0) {
                    newValue = value;
                }
                break;
            // A non-empty result shrinks to just the clicked bit, while clicking the only set bit
            // clears it: 0b010 clicked on 0b010 gives 0.
            case SingleOrEmpty:
                if (newValue != 0) {
                    newValue = value;
                }
                break;
        }

        // When the value is unchanged, nothing is saved or redrawn and only onClick is reported.
        if (m_value != newValue) {
            m_value = newValue;
            // The id is ORed back in so that refresh recognises the stored value as this
            // control's.
            LibraryApplication.getInstance().getSettingsManager().set(m_settingsKey, (m_value | m_valueId));

            updateItems();

            if (null != m_listener) {
                m_listener.onStateChanged(this, m_value);
            }
        } else {
            if (null != m_listener) {
                m_listener.onClick(this, m_value);
            }
        }
    }

    /**
     * Types are tested in this order, and views of any other type are left unchanged.
     */
    protected void updateItems() {
        for (View view : m_items) {
            boolean isSelected = isItemSelected(getItemValue(view));
            if (view instanceof StateControlItem) {
                ((StateControlItem)view).select(isSelected);
            } else if (view instanceof TextView) {
                ((TextView)view).setTextColor(isSelected ? m_foreColorSelected : m_foreColor);
            } else if (view instanceof ImageView) {
                ((ImageView)view).setColorFilter(isSelected ? m_foreColorSelected : m_foreColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Given an item's value, tells updateItems whether to show that item as selected.
     */
    protected abstract boolean isItemSelected(int value);
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

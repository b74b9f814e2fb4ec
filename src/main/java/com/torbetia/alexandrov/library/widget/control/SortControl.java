/*
 * Radio-style sort option: a state control that holds one sort type and shows a checked or
 * unchecked radio icon for its on state. init reads the type from the sortType attribute and, when
 * the layout gave no label, picks one from string resources by type. check compares a requested
 * type with its own and switches the control on or off through setState. setState first lets the
 * base class store the flag and retint, then swaps the icon.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.SortType;

// ********************************************************************************************************************
//
// public class SortControl
//
// ********************************************************************************************************************
public class SortControl extends StateSingleControl
{
    // ****************************************************************************************************************
    // Private fields
    // ****************************************************************************************************************
    private SortType m_sortType;

    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public SortControl(Context context) {
        super(context);
    }

    public SortControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SortControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SortControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // Defaults to no, which stays when there are no attributes or the sortType attribute is
        // missing.
        m_sortType = SortType.no;
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SortControl, 0, 0);
            m_sortType = SortType.fromInt(a.getInteger(R.styleable.SortControl_sortType, SortType.no.toInt()));

            // tvText is inherited and already holds any text the layout set, so a label given in
            // the layout is kept and the fallback below is skipped.
            String tx = tvText.getText().toString();
            if (tx.isEmpty()) {
                // Types without a case here, such as no, keep the empty string, so the label is
                // set to empty text.
                switch (m_sortType) {
                    case Date:
                        tx = context.getString(R.string.menu_sort_date);
                        break;
                    case Title:
                        tx = context.getString(R.string.menu_sort_title);
                        break;
                    case Author:
                        tx = context.getString(R.string.menu_sort_author);
                        break;
                    case Cycle:
                        tx = context.getString(R.string.menu_sort_cycle);
                        break;
                    case Downloading:
                        tx = context.getString(R.string.menu_sort_downloading);
                        break;
                    case Opening:
                        tx = context.getString(R.string.menu_sort_opening);
                        break;
                }
                tvText.setText(tx);
            }
            a.recycle();
        }
    }

    @Override
    protected void setState(boolean on) {
        // The base call stores m_on and retints; the icon is then chosen from the same flag.
        super.setState(on);
        setImage(on ? R.drawable.ic_radio_button_checked_black_24px : R.drawable.ic_radio_button_unchecked_black_24px);
    }

    public SortType getSortType() {
        return m_sortType;
    }

    public void check(SortType sortType) {
        // Turns the control on only for its own type and off for any other, so calling check with
        // one type on every control of a group leaves on just those whose type matches.
        setState(m_sortType == sortType);
    }
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

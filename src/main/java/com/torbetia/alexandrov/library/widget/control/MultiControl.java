/*
 * Base for controls whose direct children act as clickable items. After the parent's init inflates
 * the layout, init collects every child except the tv_text label into m_items. A child that is a
 * TextView gets the label's typeface. Each collected child gets one shared listener that turns the
 * child's tag into an int and passes it to onClickItem. setForeColor colors StateControlItem
 * children before recoloring the label.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;

import java.util.ArrayList;

public abstract class MultiControl extends Control {
    protected ArrayList<View> m_items;

    public MultiControl(Context context) {
        super(context);
    }

    public MultiControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // Created after super.init, so the base class's own init and inflation cannot see this
        // list.
        m_items = new ArrayList<>();
        final OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickItem(getItemValue(view));
            }
        };

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View item = getChildAt(i);
            // Only direct children are scanned, so items nested inside another layout are not
            // collected.
            if (item.getId() != R.id.tv_text) {
                if (item instanceof TextView) {
                    Typeface tf = tvText.getTypeface();
                    ((TextView)item).setTypeface(tf);
                }

                m_items.add(item);

                item.setOnClickListener(itemClickListener);
            }
        }
    }

    @Override
    public void setForeColor(int foreColor) {
        // Children are colored before super.setForeColor, whose update call may be overridden by
        // subclasses.
        for (View item:m_items) {
            if (item instanceof StateControlItem) {
                ((StateControlItem) item).setForeColor(foreColor);
            }
        }

        super.setForeColor(foreColor);
    }

    /**
     * The item's tag must be a decimal integer string. For example, tag "-1" gives -1, and a
     * non-numeric tag makes parseInt throw NumberFormatException.
     */
    protected int getItemValue(View view) {
        String v = view.getTag().toString();
        return Integer.parseInt(v);
    }

    protected abstract void onClickItem(int value);
}

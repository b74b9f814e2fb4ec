/*
 * Shows a string setting beside its label, with a drop-down list of choices taken from a
 * string-array resource. Clicking the control toggles the list and the arrow image. Clicking a row
 * calls select, which collapses the list, shows the chosen string and writes it under
 * m_settingsKey. refresh reads the stored string back into the value view. update applies the
 * current fore color to the value text and, through notifyDataSetChanged, to every bound row.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

public class ComboBoxControl extends SingleControl {
    /**
     * Shows the stored value. The rows also copy their text size from it.
     */
    TextView tvValue;
    ListView lvItems;

    /**
     * Created in init, which runs before refresh and update in the base constructor, so it is
     * already set when update uses it.
     */
    ItemsAdapter m_adapter;

    public ComboBoxControl(Context context) {
        super(context);
    }

    public ComboBoxControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ComboBoxControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComboBoxControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        tvValue = (TextView) findViewById(R.id.tv_value);
        lvItems = (ListView) findViewById(R.id.lv_items);

        // This stays 0 when there are no attributes or no itemsNamesId. The adapter turns 0 into
        // an empty list.
        int itemsNamesId = 0;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ComboBoxControl, 0, 0);
            itemsNamesId = ta.getResourceId(R.styleable.ComboBoxControl_itemsNamesId, 0);
            ta.recycle();
        }

        // Relies on super.init having found tvText. The label's pixel size is copied so the value
        // matches the label, and rows later copy it from tvValue.
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvText.getTextSize());

        m_adapter = new ItemsAdapter(context, itemsNamesId);
        lvItems.setAdapter(m_adapter);
    }

    @Override
    public void refresh() {
        // The stored object is cast to String, so this key must hold a string or null. Any other
        // type makes the cast throw.
        String value = (String) LibraryApplication.getInstance().getSettingsManager()
                .get(m_settingsKey);
        tvValue.setText(value);

        super.refresh();
    }

    @Override
    protected void update() {
        super.update();
        tvValue.setTextColor(m_foreColor);

        // Rebinding the rows makes each holder's setContent apply the new m_foreColor.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected View inflateView(Context context, @Nullable AttributeSet attrs) {
        // Replaces the attribute-driven layout choice with a fixed layout that must contain
        // tv_text, tv_value and lv_items.
        return inflate(context, R.layout.control_combobox, this);
    }

    @Override
    protected void onClick() {
        // The list's own visibility is the only record of whether the control is open.
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    private boolean isCollapsed() {
        // Both INVISIBLE and GONE count as collapsed. Only VISIBLE counts as open.
        return lvItems.getVisibility() != VISIBLE;
    }

    private void expand() {
        lvItems.setVisibility(VISIBLE);
        setImage(R.drawable.ic_keyboard_arrow_down_white_36dp);
    }

    private void collapse() {
        lvItems.setVisibility(GONE);
        setImage(R.drawable.ic_keyboard_arrow_right_white_36dp);
    }

    /**
     * Called from a row's click listener. It closes the list first, then shows and saves the
     * choice, so the saved setting and the shown text always match.
     */
    void select(String value) {
        collapse();
        tvValue.setText(value);
        LibraryApplication.getInstance().getSettingsManager().set(m_settingsKey, value);
    }

    private class ItemsAdapter extends BaseAdapter {
        private String[] m_items;
        LayoutInflater m_inflater;

        ItemsAdapter(Context context, int itemsNamesId) {
            m_inflater = LayoutInflater.from(context);

            // Resource id 0 means no array was given. An empty array keeps getCount at 0 and
            // avoids a null array.
            if (itemsNamesId != 0) {
                m_items = context.getResources().getStringArray(itemsNamesId);
            } else {
                m_items = new String[0];
            }
        }

        @Override
        public int getCount() {
            return m_items.length;
        }

        @Override
        public String getItem(int position) {
            return m_items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // Only a freshly inflated row gets a holder and a click listener. Recycled rows reuse
            // the holder kept in their tag, so setContent must reset every piece of row state.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.item_control_combobox, parent, false);

                holder = new ItemViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            holder.setContent(m_items[position]);

            return convertView;
        }
    }

    /**
     * Holds one row's view and the value it is currently bound to.
     */
    private class ItemViewHolder {
        String m_value;
        TextView tvValue;

        ItemViewHolder(View view) {
            // m_value is read at click time, not when the listener is made, so a recycled row
            // selects whatever value it was last bound to.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(m_value);
                }
            });

            tvValue = (TextView) view.findViewById(R.id.tv_value);
            // ComboBoxControl.this is needed because the holder's own tvValue field hides the
            // outer one.
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ComboBoxControl.this.tvValue.getTextSize());
        }

        void setContent(String value) {
            m_value = value;

            tvValue.setText(m_value);
            tvValue.setTextColor(m_foreColor);
        }
    }
}

/*
 * Backs a ListView of applications. It inflates one row layout per item and forwards taps on a row
 * to the fragment's listener. Row height is fixed at construction as a third of the usable screen
 * height. setApplications replaces the list as a whole and redraws. refreshApplication only
 * redraws and does not use its argument.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.application.ApplicationViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.application.ApplicationViewHolderV2;
import com.torbetia.alexandrov.library.fragments.application.ApplicationListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.utils.DeviceUtils;

public class ApplicationListAdapter extends BaseAdapter {

    private Context m_context;
    private ApplicationListFragment.IApplicationListListener m_listener;
    private ApplicationArray m_apps = new ApplicationArray();
    private Typeface m_typefaceTitle;
    private int m_itemHeight;

    public ApplicationListAdapter(Context context, ApplicationListFragment.IApplicationListListener listener) {
        m_context = context;
        m_listener = listener;

        m_typefaceTitle = StyleManager.getInstance(m_context).getTypeface(StyleManager.FONT_ID_BOOK_APP_TITLE);
        // Example: a usable height of 1800 px gives rows of 600 px.
        m_itemHeight = DeviceUtils.getAppUsableScreenSize(m_context).y / 3;
    }

    @Override
    public int getCount() {
        return m_apps.size();
    }

    @Override
    public Application getItem(int position) {
        return m_apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationViewHolder holder;
        // Recycled rows reuse the holder stored in the view's tag; only new rows inflate the
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.item_app_v2, parent, false);
            holder = new ApplicationViewHolderV2(convertView, m_itemHeight);
            convertView.setTag(holder);
        } else {
            holder = (ApplicationViewHolder) convertView.getTag();
        }
        // A new listener is attached on every bind, so a recycled holder always forwards to this
        // adapter's listener. When the listener is null, taps do nothing.
        holder.setApplicationListener(new ApplicationViewHolder.IApplicationListener() {
            @Override
            public void onApplicationSelected(Application application) {
                if (m_listener != null) {
                    m_listener.onApplicationSelected(application);
                }
            }
        });

        Application app = m_apps.get(position);
        holder.setContent(m_context, app);

        return convertView;
    }

    public void setApplications(ApplicationArray apps) {
        // The given array is kept, not copied, so later changes to it appear on the next redraw.
        m_apps = apps;
        notifyDataSetChanged();
    }

    public void refreshApplication(Application app) {
        notifyDataSetChanged();
    }

}

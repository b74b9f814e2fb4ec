/*
 * Gives the library's side-panel, titlebar and wallpaper activity the app's own side-panel layout
 * by inflating it into that activity's drawer.
 */
package com.torbetia.alexandrov.app.activities.modifier;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;

import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.library.activities.SidePanelTitlebarWallpaperActivity;

public class SidePanelTitlebarWallpaperModifier extends SidePanelTitlebarWallpaperActivity.SidePanelTitlebarWallpaperModifier {
    public SidePanelTitlebarWallpaperModifier(SidePanelTitlebarWallpaperActivity activity) {
        super(activity);
    }

    @Override
    protected void attachSidePanel(DrawerLayout drawerLayout) {
        LayoutInflater layoutInflater = (LayoutInflater) m_activity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated panel is added straight into drawerLayout as its
        // child.
        layoutInflater.inflate(R.layout.side_panel, drawerLayout, true);
    }
}

/*
 * Makes a page-turning pager follow two app settings: whether swiping turns pages, and which
 * background the pages sit on. Each constructor reads every setting once through
 * updateSettings(null). While attached to a window the pager is registered with the settings
 * manager, and each change re-reads only what that setting affects. When scrolling is off, touch
 * events are neither intercepted nor handled, so swipes do not turn pages. The background comes
 * from either the day or the night theme setting, depending on the current lighting theme.
 */
package com.torbetia.alexandrov.library.widget.read;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;

public class BookPager extends ViewPager implements LibrarySettingsManager.ISettingsListener {
    /**
     * False when the page scroll mode setting equals the tap value; both touch overrides read this
     * flag.
     */
    private boolean m_allowScroll;

    public BookPager(Context context) {
        super(context);
        updateSettings(null);
    }

    public BookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSettings(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // Registering here and unregistering on detach keep the manager from calling a pager that
        // is no longer shown.
        settingsManager.registerSettingsListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        settingsManager.unregisterSettingsListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes the touch on instead of consuming it.
        if(!m_allowScroll) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without this early return the pager would still steal horizontal drags from its
        // children.
        if(!m_allowScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onSettingChanged(String name) {
        updateSettings(name);
    }

    private void updateSettings(String settingName) {
        // Page scroll mode
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // A null name means refresh everything, as the constructors do.
        if(settingName==null || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE)) {
            // Scrolling is allowed for every scroll mode value except the tap value.
            m_allowScroll = (int)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE) != this.getResources().getInteger(R.integer.page_scroll_tap);
        }

        // Page theme
        ReadFragment.LightingTheme lightingTheme = ReadFragment.LightingTheme.fromInt((int)settingsManager.get("lighting_theme"));

        // Only a change that affects the active theme redraws the background. For example, a
        // change to the day theme setting while the night lighting theme is active leaves the
        // background as it is.
        if(settingName == null || settingName.equals("lighting_theme") ||
                (lightingTheme == ReadFragment.LightingTheme.Day && settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY)) ||
                (lightingTheme == ReadFragment.LightingTheme.Night && settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT)))  {

            // Set the text theme
            int pageTheme;
            if(lightingTheme == ReadFragment.LightingTheme.Day) {
                pageTheme = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY);
            }
            else {
                pageTheme = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT);
            }

            // Set the background depending on the theme
            ReadFragment.ReadTheme readTheme = ReadFragment.ReadTheme.fromInt(pageTheme);
            // The wallpaper theme uses a drawable, and every other theme takes a plain colour from
            // readPageBack.
            if (readTheme == ReadFragment.ReadTheme.DayWallpaper) {
                this.setBackgroundResource(R.drawable.theme_wallpaper);
            } else {
                // pageTheme is used directly as an index, so each stored theme value must be a
                // valid position in readPageBack.
                this.setBackgroundColor(this.getResources().getIntArray(R.array.readPageBack)[pageTheme]);
            }
        }
    }
}

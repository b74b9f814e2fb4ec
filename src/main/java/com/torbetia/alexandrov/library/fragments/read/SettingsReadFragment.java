/*
 * A reading-settings overlay shown over the current page: a preview page fragment sits behind a
 * panel that slides up from the bottom of a layer and holds brightness, theme and page-layout
 * controls. onCreateView binds the views, registers the fragment as a settings listener and calls
 * updateSettings(null) once to apply all settings; onDestroyView unregisters it. Theme control
 * clicks and settings-manager callbacks both end in updateSettings, which recolors the page and
 * toolbar, refreshes the top and bottom line controls and redraws the preview. Closing is a
 * slide-down animation started in onBackPressed, whose end hands back to the activity.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.animation.Animator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.widget.control.Control;
import com.torbetia.alexandrov.library.widget.control.RadioMultiControl;
import com.torbetia.alexandrov.library.widget.control.StateMultiControl;

/**
 * Класс, отвечающий за настройки отображения книги
 */
public class SettingsReadFragment extends ReadFragment implements LibrarySettingsManager.ISettingsListener {

    /**
     * Bundle key under which the last known page text survives recreation of the fragment.
     */
    private static final String ARG_TEXT = "text";

    LinearLayout llLayer;
    LinearLayout llPanel;
    View vText;
    LinearLayout llToolbar;
    View vBorder;

    SeekBar sbBrightness;
    ImageView ivBrightnessLow;
    ImageView ivBrightnessHight;

    RadioMultiControl cThemeDay;
    RadioMultiControl cThemeNight;
    Control cFontName;
    Control cFontSize;
    Control cFontBold;
    Control cTextAlignment;
    Control cSwipeBrightness;
    Control cOrientation;
    Control cPageTopLine;
    Control cPageBottomLine;

    /**
     * Preview page taken from the child fragment manager; updateSettings calls show on it every
     * time, so it must be found before the first updateSettings call at the end of onCreateView.
     */
    PageFragment m_page;

    /**
     * Last non-null text returned by getPageText, kept so the preview still has text when the
     * parent returns null; saved and restored through ARG_TEXT.
     */
    private String m_text = null;
    /**
     * Reentrancy guard: updateSettings writes settings itself (clock flags, lighting theme), and
     * if the manager notifies listeners during set, the nested updateSettings call returns at once
     * instead of recursing.
     */
    private boolean m_settingsUpdating = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored before any page text is requested, so getPageText has a fallback after
        // recreation.
        if (savedInstanceState != null)
            m_text = savedInstanceState.getString(ARG_TEXT);

        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        settingsManager.registerSettingsListener(this);

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_read_settings, container, false);

        m_page = (PageFragment)getChildFragmentManager().findFragmentById(R.id.fl_fragment);

        View vPage = view.findViewById(R.id.v_page);
        // Any press on the exposed page area starts closing; only ACTION_DOWN acts, and returning
        // false leaves the touch unconsumed.
        vPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    m_activity.onBackPressed();
                return false;
            }
        });

        vText = view.findViewById(R.id.fl_fragment);
        llLayer = (LinearLayout)view.findViewById(R.id.ll_layer);
        llPanel = (LinearLayout)view.findViewById(R.id.ll_panel);
        // One-shot listener: it runs after the first layout, when the layer's bottom and the
        // panel's height are known, then removes itself so later layouts don't replay the opening.
        // Example: layer bottom 1800, panel height 600, so the panel starts at y 1800 and slides
        // to y 1200.
        llLayer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                llLayer.removeOnLayoutChangeListener(this);
                llPanel.setY(llLayer.getBottom());
                // The layer is made visible only after the panel has been moved below its bottom
                // edge, so the panel doesn't show at its laid-out position first.
                llLayer.setVisibility(View.VISIBLE);
                ViewPropertyAnimator animator = llPanel.animate().setDuration(LibraryDefines.TOOLBAR_ANIMATION_DIRATION_MS);
                animator.y(llLayer.getBottom() - llPanel.getHeight());
                animator.start();
            }
        });
        llToolbar = (LinearLayout)view.findViewById(R.id.ll_toolbar);
        vBorder = view.findViewById(R.id.v_border);
        sbBrightness = (SeekBar)view.findViewById(R.id.sb_brightness);
        ivBrightnessLow = (ImageView)view.findViewById(R.id.iv_brightness_low);
        ivBrightnessHight = (ImageView)view.findViewById(R.id.iv_brightness_hight);

        cThemeDay = (RadioMultiControl)view.findViewById(R.id.c_theme_day);
        cThemeNight = (RadioMultiControl)view.findViewById(R.id.c_theme_night);
        cFontName = (Control)view.findViewById(R.id.c_font_name);
        cFontSize = (Control)view.findViewById(R.id.c_font_size);
        cFontBold = (Control)view.findViewById(R.id.c_font_bold);
        cTextAlignment = (Control)view.findViewById(R.id.c_text_alignment);
        cSwipeBrightness = (Control)view.findViewById(R.id.c_swipe_brightness);
        cOrientation = (Control)view.findViewById(R.id.c_orientation);
        cPageTopLine = (Control)view.findViewById(R.id.c_page_top_line);
        cPageBottomLine = (Control)view.findViewById(R.id.c_page_bottom_line);

        cThemeDay.setListener(new StateMultiControl.IFlagsMultiControlListener() {
            @Override
            public void onClick(StateMultiControl control, int newState) {
                updateSettings(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY);
            }

            @Override
            public void onStateChanged(StateMultiControl control, int newState) {
            }
        });

        cThemeNight.setListener(new StateMultiControl.IFlagsMultiControlListener() {
            @Override
            public void onClick(StateMultiControl control, int newState) {
                updateSettings(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT);
            }

            @Override
            public void onStateChanged(StateMultiControl control, int newState) {
            }
        });

        TextView tvMore = (TextView)view.findViewById(R.id.tv_more);
        // The More link color is chosen once, from the stored lighting theme, when the view is
        // created.
        LightingTheme lightingTheme = LightingTheme.fromInt((Integer)settingsManager.get("lighting_theme"));
        tvMore.setTextColor(ContextCompat.getColor(getContext(), lightingTheme == LightingTheme.Day ? R.color.settings_read_more_day : R.color.settings_read_more_night));
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the settings screen through the command activity.
                LibraryApplication.getInstance().startCommandActivity(m_activity, LibraryDefines.COMMAND_SETTINGS);
            }
        });

        // The seek bar gets the current brightness before its listener is attached, so this
        // initial setProgress doesn't write the value back.
        sbBrightness.setProgress(m_activity.getBrightnessManager().getBrightness());

        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including ones not from the user, is applied at once;
                // exceptions from the brightness manager are printed and swallowed so dragging
                // keeps working.
                try {
                    m_activity.getBrightnessManager().setBrightness(progress);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A null setting name means a full pass: theme colors, line controls and preview are all
        // applied.
        updateSettings(null);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so setting changes stop reaching views that no
        // longer exist.
        getLibrarySettingsManager().unregisterSettingsListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // While the panel shows, back slides it down to the layer's bottom and consumes the event;
        // when the animation ends the activity's back handling runs again, and if it reaches this
        // method the panel now sits at the bottom, so isPanelVisible is false and false is
        // returned.
        if (isPanelVisible()) {
            ViewPropertyAnimator animator = llPanel.animate().setDuration(LibraryDefines.TOOLBAR_ANIMATION_DIRATION_MS);
            animator.y(llLayer.getBottom());
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    m_activity.onBackPressed();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_TEXT, m_text);
    }

    /**
     * Key events are not consumed here; false leaves them to normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    /**
     * Touch events are likewise not consumed; false leaves them to normal handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    void onPageAttached(PageFragment pageFragment) {
        super.onPageAttached(pageFragment);

        // The preview page is placed at the reader's current position so it shows the same page as
        // the reader.
        pageFragment.setPosition(getCurrentPosition());
    }

    @Override
    public String getPageText(int position) {
        // When the parent has no text for the position, the cached m_text is returned instead,
        // which may still be null if nothing was ever cached.
        CharSequence text = super.getPageText(position);
        if (text != null)
            m_text = text.toString();
        return m_text;
    }

    @Override
    public void onSettingChanged(String settingName) {
        updateSettings(settingName);
    }

    /**
     * Applies the effects of one changed setting, or of all settings when settingName is null;
     * each branch below checks the name so only the affected views are touched, and the preview is
     * redrawn at the end in every case.
     */
    private void updateSettings(String settingName) {
        if (m_settingsUpdating)
            return;

        m_settingsUpdating = true;

        LibrarySettingsManager settingsManager = getLibrarySettingsManager();

        // the clock is shown either at the top or at the bottom, never both
        if (settingName != null) {

            // Only switching a clock position on clears the other one; switching one off leaves
            // the other as it is.
            if (settingName.equals(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_TOP)) {
                Boolean showTop = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_TOP);
                if (showTop)
                    settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_BOTTOM, false);
            } else if (settingName.equals(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_BOTTOM)) {
                Boolean showBottom = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_BOTTOM);
                if (showBottom)
                    settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_TOP, false);
            }
        }

        // A theme control click forces the lighting theme to day or night; on a full pass the
        // stored value is kept. The lighting theme is written back, then the read theme for it is
        // used as an index into the readPageBack, readToolbarBack and readToolbarFore arrays, so
        // it must be within range of each array.
        if (settingName == null || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY) || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT)) {

            int readTheme;
            LightingTheme lightingTheme = LightingTheme.fromInt((Integer)settingsManager.get("lighting_theme"));
            if (settingName != null) {
                if (settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY))
                    lightingTheme = LightingTheme.Day;
                else if (settingName.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT))
                    lightingTheme = LightingTheme.Night;
            }
            settingsManager.set("lighting_theme", lightingTheme.toInt());
            if (lightingTheme == LightingTheme.Day) {
                readTheme = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY);
            } else {
                readTheme = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT);
            }

            // The wallpaper theme uses a drawable; an OutOfMemoryError while loading it is caught
            // and reported with a toast, and the earlier background stays.
            if (ReadTheme.fromInt(readTheme) == ReadTheme.DayWallpaper) {
                try {
                    vText.setBackgroundResource(R.drawable.theme_wallpaper);
                }
                catch (OutOfMemoryError e) {
                    Toast.makeText(m_activity, R.string.error_out_of_memory_image, Toast.LENGTH_SHORT).show();
                }
            } else {
                int[] back_array = getResources().getIntArray(R.array.readPageBack);
                // Other themes take a plain color from readPageBack at the read theme's index,
                // e.g. readTheme 2 picks the third entry.
                vText.setBackgroundColor(back_array[readTheme]);
            }

            // The toolbar background and foreground colors come from parallel arrays at the same
            // index; the foreground color is used for the border, the icon tints and every
            // control's foreground.
            int colorBack = getResources().getIntArray(R.array.readToolbarBack)[readTheme];
            int colorFore = getResources().getIntArray(R.array.readToolbarFore)[readTheme];
            llToolbar.setBackgroundColor(colorBack);
            vBorder.setBackgroundColor(colorFore);
            // SRC_IN keeps each icon's shape and replaces its color with the foreground color.
            ivBrightnessLow.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
            ivBrightnessHight.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
            cThemeDay.setForeColor(colorFore);
            cThemeNight.setForeColor(colorFore);
            cFontName.setForeColor(colorFore);
            cFontSize.setForeColor(colorFore);
            cFontBold.setForeColor(colorFore);
            cTextAlignment.setForeColor(colorFore);
            cSwipeBrightness.setForeColor(colorFore);
            cOrientation.setForeColor(colorFore);
            cPageTopLine.setForeColor(colorFore);
            cPageBottomLine.setForeColor(colorFore);
        }

        // The top and bottom line controls refresh on a full pass or when the page-number, battery
        // or either clock setting changes.
        if (settingName == null || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_READ_PAGE_SHOW_TYPE) || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE) || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_TOP) || settingName.equals(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_BOTTOM)) {
            cPageTopLine.refresh();
            cPageBottomLine.refresh();
        }

        // Redrawn after every update so the preview reflects the new settings.
        m_page.show();

        m_settingsUpdating = false;
    }

    private boolean isPanelVisible() {
        // The panel counts as visible while its rounded top lies above the layer's bottom, e.g. y
        // 1199.6 rounds to 1200 < 1800; after the closing animation y equals the bottom, so it
        // returns false.
        return Math.round(llPanel.getY()) < llLayer.getBottom() ? true : false;
    }
}

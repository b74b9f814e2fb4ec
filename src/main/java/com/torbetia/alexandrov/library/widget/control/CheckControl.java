/*
 * Binds a boolean setting to a checkbox image. refresh reads the value stored under m_settingsKey,
 * with false as the fallback, and shows the checked or empty box. A click flips the value, saves
 * it under the same key and redraws the box before the parent's click handling runs. isSet returns
 * the last value read or written.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

public class CheckControl extends StateSingleControl {
    /**
     * Cached copy of the stored flag. refresh reloads it and onClick flips it, so it can be stale
     * only if the setting is changed elsewhere between those calls.
     */
    private boolean m_set;

    public CheckControl(Context context) {
        super(context);
    }

    public CheckControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public void refresh() {
        // Loaded before super.refresh so the image already matches the stored value when the
        // parent's update runs.
        m_set = LibraryApplication.getInstance().getSettingsManager()
                .get(m_settingsKey, false);

        setState(m_set);

        super.refresh();
    }

    @Override
    protected void setState(boolean state) {
        super.setState(state);

        // Every state change passes through here, so the image cannot drift from the state passed
        // to the parent.
        setImage(state ? R.drawable.ic_check_box_black_24px : R.drawable.ic_check_box_outline_blank_black_24px);
    }

    @Override
    protected void onClick() {
        // XOR with true flips the flag: false becomes true and true becomes false. The new value
        // is saved before the image changes.
        m_set = m_set ^ true;
        LibraryApplication.getInstance().getSettingsManager().set(m_settingsKey, m_set);

        setState(m_set);

        super.onClick();
    }

    public boolean isSet() {
        return m_set;
    }
}

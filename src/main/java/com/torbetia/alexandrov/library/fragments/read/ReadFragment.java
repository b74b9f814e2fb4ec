package com.torbetia.alexandrov.library.fragments.read;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.widget.read.PageView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base of the fragments shown in the reading screen: it gets touches, keys and back presses from
 * BookReadActivity first, gives its pages their text and reading settings, and keeps the clock and
 * battery of the attached pages up to date.
 */
public abstract class ReadFragment extends BaseFragment {

    /** Settings keys of the page look that have no constant in LibrarySettingsManager. */
    private static final String SETTINGS_NAME_LIGHTING_THEME = "lighting_theme";

    /**
     * Day or night lighting; the setting "lighting_theme" holds its id and picks which of the day
     * and night theme settings is in use.
     */
    public enum LightingTheme {
        /**
         * These ids are stored in the "lighting_theme" setting, so renumbering them changes what
         * saved settings mean.
         */
        Day(0),
        Night(1);

        private int m_id;

        LightingTheme(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * An unknown id gives Day.
         */
        public static LightingTheme fromInt(int id) {
            for (LightingTheme theme : values()) {
                if (theme.m_id == id) {
                    return theme;
                }
            }
            // An unknown or out-of-range stored id falls back to Day.
            return Day;
        }
    }

    /**
     * Page themes; the id is the index into the readPageFore, readPageBack, readToolbarFore and
     * readToolbarBack arrays. Day themes come first, night themes after them.
     */
    public enum ReadTheme {
        /**
         * Renumbering or reordering these breaks both the stored day and night settings and the
         * colour array lookups.
         */
        DayLight(0),
        DaySepia(1),
        DayWallpaper(2),
        NightLight(3),
        NightDark(4);

        private int m_id;

        ReadTheme(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * An unknown id gives null.
         */
        public static ReadTheme fromInt(int id) {
            for (ReadTheme theme : values()) {
                if (theme.m_id == id) {
                    return theme;
                }
            }
            // Callers must check for null.
            return null;
        }
    }

    /** The reading screen this fragment is attached to. */
    protected BookReadActivity m_activity;

    /** Pages attached to this fragment (the pager's pages or the settings preview). */
    private ArrayList<PageFragment> m_pages = new ArrayList<>();

    /** Last battery level in percent, -1 while unknown. */
    private int m_batteryLevel = -1;

    /** Refreshes the clock and battery of the pages; registered while the fragment is started. */
    private BroadcastReceiver m_infoReceiver = new BroadcastReceiver() {
        // Time ticks come once a minute and ACTION_TIME_CHANGED comes when the clock is set. Every
        // action refreshes the clock; only the battery broadcast changes the level.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                readBatteryLevel(intent);
            }
            updatePagesInfo();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException unless the host activity is a BookReadActivity.
        m_activity = (BookReadActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // ACTION_TIME_TICK reaches only receivers registered in code, and only while they are
        // registered. While the fragment is stopped the clock is not updated, and onStart brings
        // it up to date.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The battery intent is sticky, so the current level comes back at once. These are system
        // broadcasts, which a not exported receiver still gets.
        Intent battery;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            battery = getActivity().registerReceiver(m_infoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            battery = getActivity().registerReceiver(m_infoReceiver, filter);
        }
        // With no sticky battery intent, the level stays as it was, which is -1 if it was never
        // read.
        if (battery != null) {
            readBatteryLevel(battery);
        }
        // Refresh now instead of waiting up to a minute for the first tick.
        updatePagesInfo();
    }

    @Override
    public void onStop() {
        // Must pair with the registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(m_infoReceiver);

        super.onStop();
    }

    // ================================================================================================================
    // Events passed by BookReadActivity
    // ================================================================================================================

    /**
     * @return true if the touch is handled here and the activity must not dispatch it.
     */
    public abstract boolean dispatchTouchEvent(MotionEvent motionEvent);

    /**
     * @return true if the key is handled here and the activity must not dispatch it.
     */
    public abstract boolean dispatchKeyEvent(KeyEvent keyEvent);

    /**
     * @return true if the back press is handled here.
     */
    public abstract boolean onBackPressed();

    // ================================================================================================================
    // Pages
    // ================================================================================================================

    /**
     * Called by a page when it is attached to this fragment.
     */
    void onPageAttached(PageFragment pageFragment) {
        // A page that attaches again is kept only once.
        if (!m_pages.contains(pageFragment)) {
            m_pages.add(pageFragment);
        }
    }

    /**
     * Called by a page when it is detached from this fragment.
     */
    void onPageDetached(PageFragment pageFragment) {
        // Removing a page that is not in the list does nothing.
        m_pages.remove(pageFragment);
    }

    /**
     * Position of the page the reader is on: the page holding the book's start offset.
     */
    public int getCurrentPosition() {
        Book book = getBook();
        if (book == null) {
            return 0;
        }
        // A negative page number, meaning no page holds the offset, gives the first page.
        int position = book.getPageNumber(book.getStartOffset());
        return position < 0 ? 0 : position;
    }

    /**
     * Text of the page at the position, null when the book has no such page.
     */
    public CharSequence getPageText(int position) {
        Book book = getBook();
        if (book == null) {
            return null;
        }
        return book.getPageText(position);
    }

    /**
     * Page number line of the page at the position ("5 / 120"), empty past the last page.
     */
    public String getPageInfo(int position) {
        Book book = getBook();
        if (book == null || position < 0 || position >= book.getPagesCount()) {
            return "";
        }
        // Position 4 of a 120-page book gives "5 / 120".
        return String.format("%d / %d", position + 1, book.getPagesCount());
    }

    /**
     * Current time as the page clock shows it.
     */
    public String getTimeText() {
        if (m_activity == null) {
            return "";
        }
        // The 12 or 24 hour clock as the device is set.
        return DateFormat.getTimeFormat(m_activity).format(new Date());
    }

    /**
     * Battery level as the page shows it, null while unknown.
     */
    public String getBatteryText() {
        // A level of 57 gives "57%".
        return m_batteryLevel < 0 ? null : m_batteryLevel + "%";
    }

    /**
     * Shows every attached page again, e.g. after a setting change.
     */
    protected void showPages() {
        // The loop runs over a copy, so a page that attaches or detaches during it causes no
        // ConcurrentModificationException.
        for (PageFragment page : new ArrayList<>(m_pages)) {
            page.show();
        }
    }

    private void updatePagesInfo() {
        for (PageFragment page : new ArrayList<>(m_pages)) {
            page.updateInfo();
        }
    }

    private void readBatteryLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra gives -1, and a zero scale would divide by zero; either way the last
        // known level is kept. Integer division truncates, so a level of 2 on a scale of 3 gives
        // 66.
        if (level >= 0 && scale > 0) {
            m_batteryLevel = level * 100 / scale;
        }
    }

    // ================================================================================================================
    // Book and reading settings
    // ================================================================================================================

    /**
     * The book of the reading screen, null when not attached.
     */
    protected Book getBook() {
        return m_activity != null ? m_activity.m_book : null;
    }

    public static LightingTheme getLightingTheme() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // If the setting is missing, unboxing the null into fromInt throws NullPointerException.
        return LightingTheme.fromInt((Integer)settingsManager.get(SETTINGS_NAME_LIGHTING_THEME));
    }

    /**
     * Index of the page theme in use: the day or the night theme as the lighting says.
     */
    public static int getReadThemeIndex() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        String key = getLightingTheme() == LightingTheme.Day
            ? LibrarySettingsManager.SETTINGS_NAME_THEME_DAY
            : LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT;
        // The stored value is used as an index into the theme colour arrays and must be a valid
        // ReadTheme id.
        return (Integer)settingsManager.get(key);
    }

    public static String getFontName() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        return (String)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME);
    }

    public static float getFontSize() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // Casting to Number accepts a size stored as any numeric type.
        return ((Number)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE)).floatValue();
    }

    /**
     * An unknown stored id gives Left.
     */
    public static PageView.TextAlignment getTextAlignment() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        Object value = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_TEXT_ALIGNMENT);
        PageView.TextAlignment alignment = null;
        // A missing or non-integer value also gives Left.
        if (value instanceof Integer) {
            alignment = PageView.TextAlignment.fromInt((Integer)value);
        }
        return alignment != null ? alignment : PageView.TextAlignment.Left;
    }
}

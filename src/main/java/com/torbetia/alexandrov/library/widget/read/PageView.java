/*
 * Lays out one book page as a text view between a top and a bottom info line. Each info line can
 * show a page number, a clock and a battery group made of text and an icon. initViews inflates the
 * page layout into this view and keeps protected references for subclasses. Every constructor
 * calls initViews, so in a subclass an override of it runs before that subclass's field
 * initializers. applySettings sets the fonts, sizes and alignment. It then reads the settings and
 * resource integers to decide which line shows each item, and collapses a line that shows nothing.
 */
package com.torbetia.alexandrov.library.widget.read;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Represents single read page view with textual content
 */
public class PageView extends LinearLayout {
    protected RelativeLayout rlLineTop;
    protected TextView tvReadPageTop;
    protected TextView tvClockTop;
    protected LinearLayout llBatteryTop;
    protected TextView tvBatteryTop;
    protected ImageView ivBatteryTop;

    protected ReadPageTextView tvText;

    protected RelativeLayout rlLineBottom;
    protected TextView tvReadPageBottom;
    protected TextView tvClockBottom;
    protected LinearLayout llBatteryBottom;
    protected TextView tvBatteryBottom;
    protected ImageView ivBatteryBottom;

    /**
     * Justify and DayWallpaper share id 2. Because values() lists constants in declaration order,
     * fromInt(2) returns Justify.
     */
    public enum TextAlignment {
        Left(1),        // Left
        Justify(2),     // Justify
        DayWallpaper(2),
        NightLight(3),
        NightDark(4);

        private int m_id;

        TextAlignment(int id) {
            m_id = id;
        }

        public int toInt() {return m_id;}

        /**
         * Does a linear search over the constants and returns null for an id no constant has, for
         * example 0.
         */
        public static TextAlignment fromInt(int id) {
            for(TextAlignment type : values()) {
                if(type.toInt() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each constructor ends in initViews, so the child references are set before any other method
     * can run.
     */
    public PageView(Context context) {
        super(context);
        initViews(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * The main text gets the chosen font, with bold from a setting. The six info texts share a
     * fixed page-info typeface. All seven texts use the same fontSize.
     */
    public void applySettings(Context context, String fontName, float fontSize, TextAlignment textAlignment) {
        final LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        final StyleManager styleManager = StyleManager.getInstance(context);

        Typeface typeface = styleManager.getTypeface(fontName);
        // The bold setting applies only to the main text. The info line typeface is set without a
        // style.
        boolean isBold = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_BOLD);
        tvText.setTypeface(typeface, isBold ? Typeface.BOLD : Typeface.NORMAL);

        // Typeface for the page info line (page number, clock, battery)
        typeface = styleManager.getTypeface(StyleManager.FONT_ID_BOOK_PAGE_INFO);
        tvReadPageTop.setTypeface(typeface);
        tvClockTop.setTypeface(typeface);
        tvBatteryTop.setTypeface(typeface);
        tvReadPageBottom.setTypeface(typeface);
        tvClockBottom.setTypeface(typeface);
        tvBatteryBottom.setTypeface(typeface);

        tvReadPageTop.setTextSize(fontSize);
        tvClockTop.setTextSize(fontSize);
        tvBatteryTop.setTextSize(fontSize);
        tvText.setTextSize(fontSize);
        tvReadPageBottom.setTextSize(fontSize);
        tvClockBottom.setTextSize(fontSize);
        tvBatteryBottom.setTextSize(fontSize);
        // For Justify, ReadPageTextView positions the words itself instead of relying on TextView
        // drawing.
        tvText.setAlignment(textAlignment);

        final Resources res = context.getResources();

        // Handle page number
        int readPageShowType = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_READ_PAGE_SHOW_TYPE);
        int readPageHide = res.getInteger(R.integer.read_page_hide);
        int readPageValueMask = res.getInteger(R.integer.read_page_value_mask);
        int readPageTopId = res.getInteger(R.integer.read_page_top_id);

        // The show type packs a position and a mode: type & ~mask is the position and type & mask
        // is the mode. Any position other than the top id puts the page number on the bottom line.
        if((readPageShowType & ~readPageValueMask) == readPageTopId) {
            // INVISIBLE keeps the item's space in its line, so the other items do not shift.
            tvReadPageTop.setVisibility((readPageShowType & readPageValueMask) != readPageHide ? View.VISIBLE : View.INVISIBLE);
            tvReadPageBottom.setVisibility(View.INVISIBLE);
        }
        else {
            tvReadPageTop.setVisibility(View.INVISIBLE);
            tvReadPageBottom.setVisibility((readPageShowType & readPageValueMask) != readPageHide ? View.VISIBLE : View.INVISIBLE);
        }

        // Handle time
        if((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_TOP)) {
            tvClockTop.setVisibility(View.VISIBLE);
            tvClockBottom.setVisibility(View.INVISIBLE);
        }
        else if((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_TIME_SHOW_BOTTOM)) {
            tvClockTop.setVisibility(View.INVISIBLE);
            tvClockBottom.setVisibility(View.VISIBLE);
        }
        else {
            tvClockTop.setVisibility(View.INVISIBLE);
            tvClockBottom.setVisibility(View.INVISIBLE);
        }

        // Handle battery
        final int batteryShowType = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE);
        final int batteryHide = res.getInteger(R.integer.battery_hide);
        final int batteryShowText = res.getInteger(R.integer.battery_show_text);
        final int batteryShowImage = res.getInteger(R.integer.battery_show_image);
        final int batteryValueMask = res.getInteger(R.integer.battery_value_mask);
        final int batteryTopId = res.getInteger(R.integer.battery_top_id);

        // The battery value uses the same position and mode packing as the page number. The text
        // and image bits decide which parts of the battery group show.
        if((batteryShowType & ~batteryValueMask) == batteryTopId) {
            int mode = batteryShowType & batteryValueMask;
            llBatteryTop.setVisibility(mode != batteryHide ? View.VISIBLE : View.INVISIBLE);
            tvBatteryTop.setVisibility((mode & batteryShowText) != 0 ? View.VISIBLE : View.INVISIBLE);
            // A hidden icon is GONE, so it takes no room in the battery group, while hidden text
            // stays INVISIBLE and keeps its room.
            ivBatteryTop.setVisibility((mode & batteryShowImage) != 0 ? View.VISIBLE : View.GONE);
            // Only the other line's container is hidden. Its text and icon keep whatever
            // visibility an earlier call gave them.
            llBatteryBottom.setVisibility(View.INVISIBLE);
        }
        else {
            llBatteryTop.setVisibility(View.INVISIBLE);
            llBatteryBottom.setVisibility((batteryShowType & batteryValueMask) != batteryHide ? View.VISIBLE : View.INVISIBLE);
            // In this branch the text and image bits are tested against the whole show type rather
            // than the masked mode.
            tvBatteryBottom.setVisibility((batteryShowType & batteryShowText) != 0 ? View.VISIBLE : View.INVISIBLE);
            ivBatteryBottom.setVisibility((batteryShowType & batteryShowImage) != 0 ? View.VISIBLE : View.GONE);
        }

        // This check must run after all the items above are set. A line with no visible item
        // becomes GONE, giving its height to the main text.
        if(tvReadPageTop.getVisibility() != View.VISIBLE && tvClockTop.getVisibility() != View.VISIBLE &&
                llBatteryTop.getVisibility() != View.VISIBLE) {
            rlLineTop.setVisibility(View.GONE);
        }
        else {
            rlLineTop.setVisibility(View.VISIBLE);
        }
        if(tvReadPageBottom.getVisibility() != View.VISIBLE && tvClockBottom.getVisibility() != View.VISIBLE &&
                llBatteryBottom.getVisibility() != View.VISIBLE) {
            rlLineBottom.setVisibility(View.GONE);
        }
        else {
            rlLineBottom.setVisibility(View.VISIBLE);
        }
    }

    protected void initViews(Context context, AttributeSet attrs) {
        // Inflating with this as the root makes the layout's views children of this page, so
        // findViewById below finds them.
        inflate(getContext(), R.layout.view_page, this);

        this.rlLineTop = (RelativeLayout)findViewById(R.id.rl_line_top);
        this.tvReadPageTop = (TextView)findViewById(R.id.tv_read_page_top);
        this.tvClockTop = (TextView)findViewById(R.id.tv_clock_top);
        this.llBatteryTop = (LinearLayout)findViewById(R.id.ll_battery_top);
        this.tvBatteryTop = (TextView)findViewById(R.id.tv_battery_top);
        this.ivBatteryTop = (ImageView)findViewById(R.id.iv_battery_top);

        // The cast only succeeds if tv_text in view_page is a ReadPageTextView.
        this.tvText = (ReadPageTextView)findViewById(R.id.tv_text);

        this.rlLineBottom = (RelativeLayout)findViewById(R.id.rl_line_bottom);
        this.tvReadPageBottom = (TextView)findViewById(R.id.tv_read_page_bottom);
        this.tvClockBottom = (TextView)findViewById(R.id.tv_clock_bottom);
        this.llBatteryBottom = (LinearLayout)findViewById(R.id.ll_battery_bottom);
        this.tvBatteryBottom = (TextView)findViewById(R.id.tv_battery_bottom);
        this.ivBatteryBottom = (ImageView)findViewById(R.id.iv_battery_bottom);
    }
}

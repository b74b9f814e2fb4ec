/*
 * Fills a page's content. Each setter writes the same value to both the top and the bottom info
 * line, so the content is right whichever line applySettings makes visible. setText goes to the
 * main text view. The page and battery setters skip a null text or a zero icon and keep what was
 * shown before.
 */
package com.torbetia.alexandrov.library.widget.read;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

/**
 * Represents page view which beside main text contains
 * page number and battery level
 */
public class ReadPageView extends PageView {

    public ReadPageView(Context context) {
        super(context);
    }

    public ReadPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReadPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTime(String time) {
        tvClockTop.setText(time);
        tvClockBottom.setText(time);
    }

    // Set battery image and/or text
    public void setBattery(String text, @DrawableRes int icon) {
        // A null text keeps the previous battery text, and an icon of 0 keeps the previous image.
        if(text != null) {
            tvBatteryTop.setText(text);
            tvBatteryBottom.setText(text);
        }

        if(icon != 0) {
            ivBatteryTop.setImageResource(icon);
            ivBatteryBottom.setImageResource(icon);
        }
    }

    public void setText(CharSequence text) {
        // Justified text is placed again only on the next layout pass.
        tvText.setText(text);
    }

    public void setReadPage(String text) {
        // A null text leaves the page number unchanged.
        if(text != null) {
            tvReadPageTop.setText(text);
            tvReadPageBottom.setText(text);
        }
    }

    // Set text and image color
    public void setTextColor(int color) {
        tvReadPageTop.setTextColor(color);
        tvClockTop.setTextColor(color);
        tvBatteryTop.setTextColor(color);
        // SRC_IN paints the icon's shape in the given colour, keeping its transparency.
        ivBatteryTop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        tvText.setTextColor(color);
        tvReadPageBottom.setTextColor(color);
        tvClockBottom.setTextColor(color);
        tvBatteryBottom.setTextColor(color);
        ivBatteryBottom.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

/*
 * A rounded, outlined "+" or "-" button used as a picker item. The sign comes from its tag: a
 * positive number shows "+", and anything else shows "-". The text and outline colors come from
 * the readToolbarFore array at a theme index. getThemeIndex finds that index by using the
 * lighting_theme setting to choose between the day and night theme keys, whose stored value is the
 * index. The background is rebuilt after every layout pass and every fore color change.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;

public class PickerButtonStateControlItem extends StateControlItem {
    private TextView tvText;

    public PickerButtonStateControlItem(Context context) {
        super(context);
    }

    public PickerButtonStateControlItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerButtonStateControlItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PickerButtonStateControlItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        tvText = (TextView) findViewById(R.id.tv_text);

        // The tag must be an integer string. "1" gives "+", while "-1" and "0" both give "-".
        int val = Integer.parseInt(getTag().toString());
        String label = val > 0 ? "+" : "-";
        tvText.setText(label);

        // The text starts in the theme color from settings, not in the base class's fore color.
        int themeIndex = getThemeIndex();
        int[] fores = getResources().getIntArray(R.array.readToolbarFore);
        int fore = fores[themeIndex];

        tvText.setTextColor(fore);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A new ShapeDrawable is built on every layout pass, so a theme change shows up at the
        // next layout.
        createBackground();
    }

    @Override
    protected View inflateView(Context context, @Nullable AttributeSet attrs) {
        return inflate(context, R.layout.item_control_button, this);
    }

    @Override
    public void setForeColor(int foreColor) {
        super.setForeColor(foreColor);

        tvText.setTextColor(foreColor);

        // createBackground ignores foreColor. The text follows the given color, but the outline
        // keeps the theme color.
        createBackground();
    }

    private void createBackground() {
        float radius = getResources().getDimension(R.dimen.control_button_radius);
        float border = getResources().getDimension(R.dimen.control_button_border);

        // Eight values, an x and y radius for each of the four corners, round all corners equally.
        // A null inset gives a plain outline with no inner shape.
        float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);

        int themeIndex = getThemeIndex();
        int[] fores = getResources().getIntArray(R.array.readToolbarFore);
        int fore = fores[themeIndex];

        // STROKE paints only the border, whose width is the control_button_border dimension.
        drawable.getPaint().setStyle(Paint.Style.STROKE);
        drawable.getPaint().setColor(fore);
        drawable.getPaint().setStrokeWidth(border);
        drawable.getPaint().setAntiAlias(true);
        this.setBackground(drawable);
    }

    private int getThemeIndex() {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();

        // Any lighting theme other than Day selects the night theme key.
        int lightingThemeKey = settingsManager.get("lighting_theme");
        ReadFragment.LightingTheme lightingTheme = ReadFragment.LightingTheme.fromInt(lightingThemeKey);
        String keyName = lightingTheme == ReadFragment.LightingTheme.Day
                ? LibrarySettingsManager.SETTINGS_NAME_THEME_DAY
                : LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT;
        // The stored value is cast to Integer and used as an array index, so it must lie within
        // readToolbarFore's bounds.
        return (Integer) settingsManager.get(keyName);
    }
}

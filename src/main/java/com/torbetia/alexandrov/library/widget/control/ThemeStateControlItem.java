/*
 * Theme picker item that draws itself in one reading theme's colours, chosen by the integer in the
 * view's tag. init tints the label and the check mark with that theme's foreground colour. Each
 * layout pass rebuilds a rounded background filled with the theme's background colour and outlined
 * in its foreground colour. select shows either the label or the check mark, never both.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;

// ********************************************************************************************************************
//
// public class ThemeStateControlItem
//
// ********************************************************************************************************************
public class ThemeStateControlItem extends StateControlItem
{
    // ****************************************************************************************************************
    // Private fields
    // ****************************************************************************************************************
    private TextView tvText;
    /**
     * Both views are set only in init, which runs from the base constructor; the fields must keep
     * no initializers, or those would reset them to null afterwards.
     */
    private ImageView ivSelected;

    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public ThemeStateControlItem(Context context) {
        super(context);
    }

    public ThemeStateControlItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeStateControlItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemeStateControlItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    @Override
    protected void init(Context context, AttributeSet attrs) {
        // The base init inflates item_control_state_theme, so the lookups below find its views.
        super.init(context, attrs);

        tvText = (TextView) findViewById(R.id.tv_text);
        ivSelected = (ImageView) findViewById(R.id.iv_selected);

        // The tag must already hold a decimal integer within the bounds of readPageFore and
        // readPageBack; the attribute constructors get it from android:tag before init runs, while
        // the Context-only constructor leaves it unset.
        int theme = getThemeIndex();
        int color = getResources().getIntArray(R.array.readPageFore)[theme];
        tvText.setTextColor(color);
        ivSelected.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Rebuilt on every layout pass after the base class has placed the children, with new
        // drawables each time.
        createBackground();
    }

    @Override
    protected View inflateView(Context context, AttributeSet attrs) {
        return inflate(context, R.layout.item_control_state_theme, this);
    }

    @Override
    public void select(boolean on) {
        super.select(on);

        // INVISIBLE rather than GONE keeps the hidden view's space, so the item keeps its size
        // when selected.
        if (on) {
            tvText.setVisibility(View.INVISIBLE);
            ivSelected.setVisibility(View.VISIBLE);
        } else {
            tvText.setVisibility(View.VISIBLE);
            ivSelected.setVisibility(View.INVISIBLE);
        }
    }

    // ****************************************************************************************************************
    // Private methods
    // ****************************************************************************************************************
    private void createBackground() {
        float radius = getResources().getDimension(R.dimen.control_button_radius);
        float border = getResources().getDimension(R.dimen.control_button_border);
        int theme = getThemeIndex();

        // The eight values are an x and a y radius for each of the four corners; with no inset and
        // no inner radii the shape is a solid rounded rectangle.
        RoundRectShape shape = new RoundRectShape(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

        // Layer 0 fills the shape with the theme's background colour.
        int back = getResources().getIntArray(R.array.readPageBack)[theme];
        ShapeDrawable backDrawable = new ShapeDrawable(shape);
        backDrawable.getPaint().setColor(back);

        int fore = getResources().getIntArray(R.array.readPageFore)[theme];
        ShapeDrawable foreDrawable = new ShapeDrawable(shape);
        Paint paint = foreDrawable.getPaint();
        // STROKE draws only the outline, centred on the shape's edge, so half of the border width
        // falls outside the fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(fore);
        paint.setStrokeWidth(border);
        paint.setAntiAlias(true);

        // Later layers draw on top, so the outline is painted over the fill; both layers share one
        // shape and take the view's bounds as its background.
        Drawable[] layers = new Drawable[2];
        layers[0] = backDrawable;
        layers[1] = foreDrawable;
        LayerDrawable drawable = new LayerDrawable(layers);
        setBackground(drawable);
    }

    // The view tag holds the index of the theme
    private int getThemeIndex() {
        // parseInt throws NumberFormatException for a tag that is not a number, and a null tag
        // fails at toString.
        return Integer.parseInt(getTag().toString());
    }
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

/*
 * Base for controls that show one image from the control_single layout and send clicks on the
 * whole view to one listener. init makes the control its own click listener, finds the image view
 * and can fix its size from the imageSize attribute. onClick(View) passes to the overridable
 * onClick(), which calls the listener if one is set. update tints the image with the inherited
 * m_foreColor. setImage either draws a drawable into a bitmap of the fixed size or gives it to the
 * image view as it is.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.R;

// ********************************************************************************************************************
//
// public abstract class SingleControl
//
// ********************************************************************************************************************
public abstract class SingleControl extends Control implements View.OnClickListener
{
    // ****************************************************************************************************************
    // Interfaces
    // ****************************************************************************************************************
    public interface ISingleControlListener
    {
        /**
         * Receives the clicked control itself, so one listener can serve several controls and tell
         * them apart.
         */
        void onControlClick(SingleControl control);
    }

    // ****************************************************************************************************************
    // Protected fields
    // ****************************************************************************************************************
    protected ImageView ivImage;

    // ****************************************************************************************************************
    // Protected fields
    // ****************************************************************************************************************
    protected ISingleControlListener m_listener;
    /**
     * Side of the square image in pixels, or -1 when no usable imageSize attribute was given;
     * setImage only draws into a bitmap when this is positive.
     */
    protected int m_imageSize;

    // ****************************************************************************************************************
    // Public methods
    // ****************************************************************************************************************
    public SingleControl(Context context) {
        super(context);
    }

    public SingleControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SingleControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Clicks anywhere on the control arrive here because init registers the control as its own
     * listener; the view argument is not used.
     */
    @Override
    public void onClick(View v) {
        onClick();
    }

    /**
     * Replaces any earlier listener; null stops click callbacks because onClick() checks for it.
     */
    public void setListener(ISingleControlListener listener) {
        m_listener = listener;
    }

    // ****************************************************************************************************************
    // Protected methods
    // ****************************************************************************************************************
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        setOnClickListener(this);

        // The control_single layout must already be attached; if the id is not found, findViewById
        // returns null and the sizing and tinting below fail on it.
        ivImage = (ImageView)findViewById(R.id.iv_image);
        m_listener = null;
        m_imageSize = -1;

        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleControl, 0, 0);
            // getDimension returns pixels already scaled by density, so 24dp on a 2.0 density
            // screen gives 48.0, and m_imageSize becomes 48.
            float size = a.getDimension(R.styleable.SingleControl_imageSize, 0);
            // A missing attribute reads as 0, and any size of 1 px or less is ignored, leaving
            // m_imageSize at -1 and the layout's own image size untouched.
            if (size > 1) {
                m_imageSize = Math.round(size);
                ViewGroup.LayoutParams params = ivImage.getLayoutParams();
                // The existing layout params are edited in place to make the image square.
                params.height = params.width = m_imageSize;
            }
            a.recycle();
        }
    }

    @Override
    protected void update() {
        super.update();

        // SRC_IN keeps the image's alpha and paints each visible pixel in m_foreColor, so a
        // single-colour icon takes the control's colour.
        ivImage.setColorFilter(m_foreColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected View inflateView(Context context, AttributeSet attrs) {
        return inflate(context, R.layout.control_single, this);
    }

    protected void setImage(@DrawableRes int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(getContext(), drawableId);
        // With a fixed size the drawable is stretched to that square whatever its own aspect
        // ratio, and each call allocates a new bitmap.
        if (m_imageSize > 0) {
            // Render the drawable into a bitmap of the configured size
            drawable.setBounds(0, 0, m_imageSize, m_imageSize);
            Bitmap bitmap = Bitmap.createBitmap(m_imageSize, m_imageSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
            ivImage.setImageBitmap(bitmap);
        } else {
            ivImage.setImageDrawable(drawable);
        }
    }

    /**
     * Overridable click step; the base version only notifies the listener.
     */
    protected void onClick() {
        if (null != m_listener) {
            m_listener.onControlClick(this);
        }
    }
}
// ********************************************************************************************************************
//
// End of file
//
// ********************************************************************************************************************

/*
 * Sets the window background to a wallpaper image from the application object, blurred and fitted
 * to the screen, each time a content view is set. The request passes through transformWallpaper,
 * which subclasses can replace, and is then resized to the display, center-cropped and loaded into
 * a target that swaps the window background.
 */
package com.torbetia.alexandrov.library.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.torbetia.alexandrov.library.manager.GraphicsManager;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class WallpaperActivity extends BaseActivity {
    /**
     * Kept in a field because Picasso holds targets only weakly. A local target could be collected
     * before its callback runs, so the field keeps it alive and is cleared once the bitmap
     * arrives.
     */
    private Target m_target;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        setWallpaper();
    }

    protected void setWallpaper() {
        RequestCreator rc = LibraryApplication.getInstance().loadWallpaper();

        rc = transformWallpaper(rc);
        setWallpaper(rc);
    }

    protected RequestCreator transformWallpaper(RequestCreator rc) {
        return rc.transform(new BlurTransformation(this, GraphicsManager.BLUR_RADIUS));
    }

    protected void setWallpaper(RequestCreator rc) {
        m_target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                m_target = null;
            }

            // A failed load leaves the current window background as it is.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The request uses the display size in pixels. For example, on a 1080x1920 screen the
        // image is scaled to cover both dimensions, and centerCrop trims the overflow evenly from
        // both sides.
        rc.resize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        rc.centerCrop();
        rc.into(m_target);
    }
}

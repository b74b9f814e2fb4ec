/*
 * Shows a full-screen progress overlay over the given activity only while two static flags are
 * both set: "enabled" (set through enable) and "active" (set through activate). Each public call
 * changes one flag, and only when the new value differs. It then routes through show(activity,
 * boolean), which checks isShown() so that an overlay is never added twice and is only removed
 * when one is on screen. Adding inflates a layout into a separate non-focusable, translucent
 * window from the activity's WindowManager and tints its spinner. Removing takes that view out of
 * the window and clears the reference. All state is static and shared by every caller, and the
 * public methods synchronize on the class.
 */
package com.torbetia.alexandrov.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class GlobalProgress
{
    /**
     * Both flags must be true for the overlay to appear; turning either one off hides it but
     * leaves the other flag as it was.
     */
    private static boolean m_enabled = false;
    private static boolean m_active = false;

    /**
     * Null when no overlay has been added, after hide(), or when addView failed; isShown() treats
     * null as not shown.
     */
    private static View m_progressOverlay = null;

    /**
     * Enabling shows the overlay only if it is already active; disabling hides it while keeping
     * m_active, so a later enable(true) brings the overlay back if activate(true) is still in
     * effect.
     */
    public static synchronized void enable(AppCompatActivity activity, boolean enable)
    {
        if (m_enabled != enable)
        {
            m_enabled = enable;
            if (m_enabled)
            {
                if (m_active)
                {
                    show(activity, true);
                }
            }
            else
            {
                show(activity, false);
            }
        }
    }

    /**
     * Works like enable() with the roles of the flags swapped: activating shows the overlay only
     * when enabled, and deactivating always hides it.
     */
    public static synchronized void activate(AppCompatActivity activity, boolean active)
    {
        if (m_active != active)
        {
            m_active = active;
            if (m_active)
            {
                if (m_enabled)
                {
                    show(activity, true);
                }
            }
            else
            {
                show(activity, false);
            }
        }
    }

    private static boolean isShown()
    {
        // View.isShown() is also false when the view is detached or invisible, so a stale
        // reference doesn't block adding a new overlay.
        return m_progressOverlay != null && m_progressOverlay.isShown();
    }

    private static void show(AppCompatActivity activity, boolean show)
    {
        if(show)
        {
            if (!isShown())
            {
                show(activity);
            }
        }
        else
        {
            if (isShown())
            {
                hide(activity);
            }
        }
    }

    @SuppressLint("InflateParams")
    private static void show(AppCompatActivity activity)
    {
        // showOverlay returns null if the window could not be added, so the tinting below is
        // skipped and the overlay counts as not shown.
        m_progressOverlay = showOverlay(activity, R.layout.overlay_progress);

        if (m_progressOverlay != null)
        {
            // The bar is looked up inside the overlay container, and its indeterminate drawable is
            // tinted with SRC_IN, so the overlay colour replaces the drawable's colour but keeps
            // its alpha.
            ProgressBar progressBar = (ProgressBar) m_progressOverlay.findViewById(R.id.overlay).findViewById(R.id.progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.overlay_progress),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private static void hide(AppCompatActivity activity)
    {
        hideOverlay(activity, m_progressOverlay);
        m_progressOverlay = null;
    }

    private static View showOverlay(AppCompatActivity activity, @LayoutRes int overlayLayout)
    {
        // A window that matches the parent in both directions and is centred at offset 0,0, so it
        // covers the whole activity; FLAG_NOT_FOCUSABLE keeps it from taking key focus.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(overlayLayout, null);
        try
        {
            // addView can throw, for example when the window token is not valid. The view is then
            // dropped and null is returned, so callers behave as if nothing was shown.
            activity.getWindowManager().addView(view, params);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            view = null;
        }

        return view;
    }

    private static void hideOverlay(AppCompatActivity activity, View view)
    {
        // Removes the view through the window manager of the activity passed in this call.
        activity.getWindowManager().removeView(view);
    }
}

package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new toast replaces the one still on screen instead of queueing
 * after it. Safe to call from any thread.
 */
public class ToastUtils {

    private static Toast m_toast = null;

    public static void showToast(Context context, @StringRes int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    private static void showToast(final Context context, final CharSequence text, final int duration) {
        // Toasts are made and cancelled on the main thread; calls from other threads are reposted
        // there, so m_toast is only touched on that thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text, duration);
                }
            });
            return;
        }

        if (m_toast != null) {
            m_toast.cancel();
        }
        // m_toast is static and outlives any activity, so the toast is made with the application
        // context.
        m_toast = Toast.makeText(context.getApplicationContext(), text, duration);
        m_toast.show();
    }
}

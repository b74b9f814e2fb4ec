/*
 * Lazily builds one process-wide settings store on the first request, bound to the application
 * context, and returns that same instance on every later call.
 */
package com.torbetia.alexandrov.app.content;

import android.content.Context;

import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * The app's settings store: one instance per process, bound to the application context.
 */
public class SettingsManager extends LibrarySettingsManager {
    private static SettingsManager m_instance;

    public static synchronized SettingsManager getInstance(Context context) {
        if (m_instance == null) {
            // The passed context is used only when getApplicationContext returns null.
            Context appContext = context.getApplicationContext();
            m_instance = new SettingsManager(appContext != null ? appContext : context);
        }
        return m_instance;
    }

    protected SettingsManager(Context context) {
        super(context);
    }
}

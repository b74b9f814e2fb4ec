package com.torbetia.alexandrov.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The app as a fresh install: Robolectric keeps the app's singletons across tests, so the ones
 * holding the last test's settings, ad manager and overlay go first; after the test its screens
 * and services are destroyed (off the event bus) and the database is closed.
 */
public final class FreshProcess extends ExternalResource {
    public final AppRunner runner = new AppRunner();

    @Override
    public void before() {
        // Statics survive between tests in one process, so these are reset before the app is
        // launched.
        ReflectionHelpers.setStaticField(SettingsManager.class, "m_instance", null);
        ReflectionHelpers.setStaticField(LibraryAdManager.class, "m_instance", null);
        ReflectionHelpers.setStaticField(GlobalProgress.class, "m_progressOverlay", null);
        ReflectionHelpers.setStaticField(GlobalProgress.class, "m_active", false);
        ReflectionHelpers.setStaticField(GlobalProgress.class, "m_enabled", false);
    }

    @Override
    public void after() {
        // The runner's own lists of started controllers. They are cleared so the next test starts
        // with none.
        List<ActivityController<?>> activities = ReflectionHelpers.getField(runner, "m_activities");
        for (ActivityController<?> activity : activities) {
            activity.close();
        }
        activities.clear();
        List<ServiceController<?>> services = ReflectionHelpers.getField(runner, "m_services");
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        // Closed last, after the screens and services that may still use it.
        LibraryApplication.getInstance().getDbHelper().close();
    }

    /** Starts the app and opens a book of the library to read, downloading it. */
    public BookReadActivity readBook(String title) throws Exception {
        runner.launch();
        View view = find(runner.nextUntil(LibraryActivity.class).getWindow().getDecorView(), title);
        // A title not found leaves view null and fails here with a NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        runner.settle();
        // After the settle, the next started screen is the preview.
        runner.next().findViewById(R.id.btn_preview_read).performClick();
        runner.settle();
        return runner.nextUntil(BookReadActivity.class);
    }

    /**
     * Unlike the reader test's search, this one matches hidden text views too.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

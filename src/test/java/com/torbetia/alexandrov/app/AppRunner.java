package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.DataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its start does under Robolectric: launches activities from their intents, runs
 * the main looper with its clock, the background tasks and every service the app starts.
 */
public class AppRunner {
    /**
     * Keeps every started service referenced. The list size also numbers each start.
     */
    private final List<ServiceController<? extends Service>> m_services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> m_activities = new ArrayList<>();

    /** The data server on port 8089, where the app's URL strings point, for a test class's @ClassRule. */
    public static ExternalResource dataServer() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                // Port 8089, where the app's URLs point.
                DataServer.start(8089);
            }

            @Override
            protected void after() {
                DataServer.stop();
            }
        };
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, created, started and resumed, then run until quiet. */
    public Activity launch() throws Exception {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public Activity launch(Intent intent) throws Exception {
        // setup creates, starts and resumes the activity; settle then lets queued work run.
        Activity activity = setup(intent).get();
        settle();
        return activity;
    }

    /** The activity created, started and resumed, before the loopers and tasks run. */
    public ActivityController<? extends Activity> setup(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        m_activities.add(controller);
        return controller.setup();
    }

    /** Recreates a launched activity as turning the screen does; returns the new one. */
    public Activity recreate(Activity activity) {
        // Only activities launched through this runner are found; any other activity gives null.
        for (ActivityController<? extends Activity> controller : m_activities) {
            if (controller.get() == activity) {
                // Robolectric's recreate returns the same controller, which now holds the new
                // activity.
                return controller.recreate().get();
            }
        }
        return null;
    }

    /** Launches the next activity the app has started, or returns null when it started none. */
    public Activity next() throws Exception {
        // Takes the intent off the started-activity queue, so each one is launched once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /** Follows started activities until one of the given class is up (at most ten). */
    public <T extends Activity> T nextUntil(Class<T> type) throws Exception {
        // Bounded, so a chain of activities that never reaches the type ends with null.
        for (int i = 0; i < 10; ++i) {
            Activity activity = next();
            if (activity == null || type.isInstance(activity)) {
                // type.cast(null) is null, so an empty queue also returns null.
                return type.cast(activity);
            }
        }
        return null;
    }

    /** Runs the main looper, the background tasks and any started service until the app is quiet. */
    public void settle() throws Exception {
        // Twenty rounds of 500 ms looper time and 50 ms real sleep, about 10 s of clock and 1 s
        // for background threads.
        for (int i = 0; i < 20; ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent service;
            // Services started during idling are created and started here. The next round then
            // runs the work they posted.
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service);
                m_services.add(controller);
                // Start ids count from 1 in start order across the whole runner.
                controller.create().startCommand(0, m_services.size());
            }
            Thread.sleep(50);
        }
    }
}

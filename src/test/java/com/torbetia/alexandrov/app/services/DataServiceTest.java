/*
 * Drives DataService the way the app starts it, against a data server that the class rule starts
 * once for the whole class, and checks what ends up in the database and settings and which events
 * go out on EventBus. runService subscribes to the bus before it starts the service and
 * unsubscribes only after AppRunner.settle returns, so the list it returns holds every event sent
 * during that run. event then picks the first event of a given task type from that list. One test
 * runs the service twice to show that the second run finds nothing to do, and the other stops the
 * server to show that the first step fails.
 */
package com.torbetia.alexandrov.app.services;

import android.content.Intent;

import com.torbetia.alexandrov.app.AppRunner;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.ApplicationEvent;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData.TaskResult;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData.TaskType;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import server.DataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data service started as AppAdminActivity starts it, against the data server. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * The rule is static, so the server starts before the first test and stops after the last; a
     * test that stops it must start it again itself.
     */
    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    @After
    public void closeDb() {
        // Closes the database helper the application handed out during the test, so no test ends
        // with its connection still open.
        LibraryApplication.getInstance().getDbHelper().close();
    }

    /** Starts the service as the app does, runs it until quiet and gives the events it sent. */
    private static List<Event> runService() throws Exception {
        final List<Event> events = new ArrayList<>();
        // Subscribing before startService means no event of the run is missed; onError is empty,
        // so a failing stream only shows up as missing events.
        final Subscription subscription = EventBus.observeOn(new rx.Subscriber<Event>() {
            @Override public void onNext(Event event) { events.add(event); }
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
        });
        final Intent intent = new Intent(AppRunner.app(), DataService.class);
        // The service is given only the app-info download; the first test's events show the other
        // five downloads follow from it.
        intent.putExtra("data_task_data", new DataTaskData(TaskType.DownloadAppInfo));
        AppRunner.app().startService(intent);
        // settle runs the queued work until nothing is left, so the event list is complete when it
        // returns.
        new AppRunner().settle();
        // Unsubscribing keeps a later runService call from adding its events to this list.
        subscription.unsubscribe();
        return events;
    }

    /**
     * Returns the first match in send order, or null when no event of that type was sent; a caller
     * that goes on to call getTaskResult then fails the test with a NullPointerException.
     */
    private static Event event(List<Event> events, TaskType type) {
        for (Event event : events)
            if (event.getTaskType() == type)
                return event;
        return null;
    }

    /**
     * Null when the service stored nothing under app_info, which serverDownFails relies on.
     */
    private static AppInfo appInfo() {
        return LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class);
    }

    @Test
    public void downloadsEverythingOnceThenNothing() throws Exception {
        // The fanfics list was already seen at version 1, the books list never.
        LibraryApplication.getInstance().getSettingsManager().set("db_version_shown_fanfics", 1);

        List<Event> events = runService();

        assertEquals(1, appInfo().dbVersion.books);
        // The file database held in DataService's static state lists the same four books that the
        // books table holds.
        assertEquals(4, DataService.getFileDb().books.size());
        assertEquals(4, new BookInfoDbHelper().getAllBooks().size());
        assertEquals(2, new BookInfoDbHelper().getAllFanfics().size());
        assertEquals(3, new ApplicationDbHelper().getAll().size());
        assertEquals(2, new AdDbHelper().getAll().size());
        // Each of the six downloads must report Success; the type name is the assertion message,
        // so a failure names the task.
        for (TaskType type : new TaskType[]{TaskType.DownloadAppInfo, TaskType.DownloadFileDb, TaskType.DownloadApplications,
                TaskType.DownloadAds, TaskType.DownloadBooks, TaskType.DownloadFanfics})
            assertEquals(type.toString(), TaskResult.Success, event(events, type).getTaskResult());
        // newBooks follows the shown version: books had none recorded, so their list counts as
        // new, while fanfics already had version 1 recorded.
        assertTrue(((BookInfoEvent) event(events, TaskType.DownloadBooks)).newBooks);
        assertFalse(((BookInfoEvent) event(events, TaskType.DownloadFanfics)).newBooks);
        assertTrue(((ApplicationEvent) event(events, TaskType.DownloadApplications)).newApps);

        // Second run against unchanged server data.
        events = runService();

        // Only two events: app info and the file database report Unnecessary, and the four list
        // downloads send nothing.
        assertEquals(2, events.size());
        assertEquals(TaskResult.Unnecessary, event(events, TaskType.DownloadAppInfo).getTaskResult());
        assertEquals(TaskResult.Unnecessary, event(events, TaskType.DownloadFileDb).getTaskResult());
    }

    @Test
    public void serverDownFails() throws Exception {
        // Stopping the shared server makes the very first request, the app-info download, fail.
        DataServer.stop();
        try {
            final List<Event> events = runService();

            // A failed app-info download ends the run with its single event, and nothing is saved
            // under app_info.
            assertEquals(1, events.size());
            assertEquals(TaskResult.Fail, event(events, TaskType.DownloadAppInfo).getTaskResult());
            assertNull(appInfo());
        } finally {
            // finally restarts the server even when an assertion fails, because the class rule
            // started it only once and later tests in the class expect it to be running.
            DataServer.start(8089);
        }
    }
}

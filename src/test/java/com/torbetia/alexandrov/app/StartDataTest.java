package com.torbetia.alexandrov.app;

import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.library.CoreTest;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.AppInfo;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.*;

/** Issues 3 and 4 from the launcher: the start fills the database and keeps its settings. */
@RunWith(RobolectricTestRunner.class)
public class StartDataTest {
    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    @After
    public void tearDown() {
        LibraryApplication.getInstance().getDbHelper().close();
    }

    @Test
    public void startReachesTheLibraryWithTheBooksStoredAndSettingsKept() throws Exception {
        CoreTest.newSettings();
        AppRunner runner = new AppRunner();
        runner.launch();
        assertNotNull(runner.nextUntil(LibraryActivity.class));

        assertEquals(4, new BookInfoDbHelper().getAllBooks().size());
        assertEquals(2, new BookInfoDbHelper().getAllFanfics().size());
        LibrarySettingsManager restarted = CoreTest.newSettings();
        assertEquals(1, (int) (Integer) restarted.get("db_version_books"));
        assertEquals(2, (int) restarted.get("previous_command", Integer.valueOf(0)));
        assertEquals("http://127.0.0.1:8089/wallpaper.png", restarted.getObject("app_info", AppInfo.class).wallpaperUrl);
    }
}

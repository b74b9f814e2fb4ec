/*
 * Tests the local database through its helper classes, the read tasks built on them and
 * DbUpdateTask. Each test starts with a fresh settings singleton from CoreTest.newSettings, kept
 * in m_settings for the version keys, and ends by closing the application's database helper. rawDb
 * opens the same file the app uses, so a test can lay out an older or newer schema before the app
 * touches it. updateDb then runs the update task, settles the queued work and reports whether the
 * end callback ran. bookInfo builds rows, and ids reduces lists to their ids for order-sensitive
 * comparison.
 */
package com.torbetia.alexandrov.library.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torbetia.alexandrov.app.AppRunner;
import com.torbetia.alexandrov.library.CoreTest;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.*;
import com.torbetia.alexandrov.library.model.data.*;
import com.torbetia.alexandrov.library.model.migrate.*;
import com.torbetia.alexandrov.library.tasks.DbUpdateTask;
import com.torbetia.alexandrov.library.tasks.read.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;

/** Issue 4: the local database through its helpers, read tasks and start-up update. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private LibrarySettingsManager m_settings;

    @Before
    public void setUp() throws Exception {
        // Kept so that tests can set and read db_version_books on the same instance the update
        // task sees.
        m_settings = CoreTest.newSettings();
    }

    @After
    public void tearDown() {
        LibraryApplication.getInstance().getDbHelper().close();
    }

    /**
     * The Fanfic bit in flags is what puts a row among the fanfics instead of the books in these
     * tests.
     */
    private static BookInfo bookInfo(String id, String title, int index, int flags) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.id = id;
        bookInfo.title = title;
        bookInfo.index = index;
        bookInfo.flags = flags;
        return bookInfo;
    }

    /** The database file as the app names it, opened raw. */
    private static SQLiteDatabase rawDb() {
        // mkdirs makes sure the databases directory exists before the file is opened.
        File file = AppRunner.app().getDatabasePath("database.db");
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** Runs the start-up update as AdminActivity does; true when it reported its end. */
    private static boolean updateDb() throws Exception {
        // A one-element array lets the anonymous listener set the flag from inside.
        boolean[] ended = new boolean[1];
        new DbUpdateTask(new DbUpdateTask.IDbUpdateListener() {
            @Override public void onDbUpdateBegin() { }
            @Override public void onDbUpdateEnd() { ended[0] = true; }
        }).execute();
        // False after settle means onDbUpdateEnd never ran.
        new AppRunner().settle();
        return ended[0];
    }

    private static List<String> ids(List<BookInfo> bookInfos) {
        List<String> ids = new ArrayList<>();
        bookInfos.forEach(bookInfo -> ids.add(bookInfo.id));
        return ids;
    }

    @Test
    public void bookInfoIsSavedReadByTypeAndDeletedWithItsBookmarks() {
        BookInfoDbHelper helper = new BookInfoDbHelper();
        BookInfo book = bookInfo("books2", "Тёплая гавань", 2, 0);
        // set returns true for a new row. The later set of the same book with downloaded 9 updates
        // the row instead of adding one, as the two-item book list and the get of 9 show.
        assertTrue(helper.set(book));
        assertTrue(helper.set(bookInfo("books1", "Северный ветер", 1, 0)));
        assertTrue(helper.set(bookInfo("fanfics1", "Фанфик", 1, BookInfo.Flags.Fanfic.toInt())));
        book.downloaded = 9;
        assertTrue(helper.set(book));

        // The order differs from insert order, and ids compares it exactly.
        assertEquals(List.of("books1", "books2"), ids(helper.getAllBooks()));
        assertEquals(List.of("fanfics1"), ids(helper.getAllFanfics()));
        assertEquals(9, helper.get(book).downloaded);

        BookmarkDbHelper bookmarks = new BookmarkDbHelper();
        // The bookmark, at offset 40, is tied to the book, and reading it back gives the linked
        // book info with its title.
        assertTrue(bookmarks.set(new Bookmark(40, "гавань", book)));
        assertEquals("Тёплая гавань", bookmarks.getAll().get(0).getBookInfo().title);
        // Deleting the book info also removes its bookmark, as the empty list below shows.
        assertTrue(helper.delete(book));
        assertNull(helper.get("books2"));
        assertEquals(List.of("books1"), ids(helper.getAllBooks()));
        assertTrue(bookmarks.getAll().isEmpty());
    }

    @Test
    public void readTasksDeliverWhatTheHelpersHold() throws Exception {
        new BookInfoDbHelper().set(bookInfo("books1", "Северный ветер", 1, 0));
        new BookInfoDbHelper().set(bookInfo("fanfics1", "Фанфик", 1, BookInfo.Flags.Fanfic.toInt()));
        Ad ad = new Ad();
        ad.link = "http://127.0.0.1/ad";
        new AdDbHelper().set(ad);
        Application application = new Application();
        application.url = "com.example.reader";
        new ApplicationDbHelper().set(application);

        List<Object> read = new ArrayList<>();
        // read::add is each task's listener, so every task appends exactly one list.
        new BookInfoArrayReadTask(BookInfoDbHelper.BookInfoType.Fanfics, read::add).execute();
        new AdArrayReadTask(read::add).execute();
        new ApplicationArrayReadTask(read::add).execute();
        new AppRunner().settle();

        // The three lists may arrive in any order, so the loop identifies each by its element's
        // class.
        assertEquals(3, read.size());
        for (Object array : read) {
            assertEquals(1, ((List<?>) array).size());
            Object item = ((List<?>) array).get(0);
            if (item instanceof BookInfo) assertEquals("fanfics1", ((BookInfo) item).id);
            else if (item instanceof Ad) assertEquals(ad.link, ((Ad) item).link);
            else assertEquals(application.url, ((Application) item).url);
        }
    }

    @Test
    public void dbUpdateTaskBringsAVersion2DatabaseUpToDateKeepingItsRows() throws Exception {
        // Builds a version-2 file by hand: old-schema tables created through ORMLite, with rows
        // that reference book info by title.
        SQLiteDatabase old = rawDb();
        ConnectionSource source = new AndroidConnectionSource(old);
        for (Class<?> table : new Class<?>[]{BookInfoTitleId.class, BookViewParams.class, BookTitleId.class,
                BookmarkTitleId.class, Application.class, Ad.class}) {
            TableUtils.createTable(source, table);
        }
        BookInfoTitleId oldBook = new BookInfoTitleId(), oldFanfic = new BookInfoTitleId();
        oldBook.title = "Северный ветер";
        // The chained assignment sets the old book's downloaded and index and the fanfic's index,
        // all to 1.
        oldBook.downloaded = oldBook.index = oldFanfic.index = 1;
        oldFanfic.title = "Фанфик";
        oldFanfic.flags = BookInfo.Flags.Fanfic.toInt();
        DaoManager.createDao(source, BookInfoTitleId.class).create(List.of(oldBook, oldFanfic));
        BookViewParams params = new BookViewParams();
        params.m_fontName = "serif";
        DaoManager.createDao(source, BookViewParams.class).create(params);
        // The pages column holds a Java-serialized PageArray with one page; getPagesCount of 1
        // below shows that the update read it back.
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(pages);
        PageArray pageArray = new PageArray();
        pageArray.add(new Page(0, 120));
        out.writeObject(pageArray);
        out.close();
        old.execSQL("INSERT INTO book (book_info, book_view_params, pages) VALUES (?, ?, ?)",
                new Object[]{oldBook.title, params.getId(), pages.toByteArray()});
        old.execSQL("INSERT INTO bookmark (`offset`, text, book_info) VALUES (?, ?, ?)",
                new Object[]{40, "ветер", oldBook.title});
        old.execSQL("INSERT INTO application (package, flags) VALUES (?, 0)", new Object[]{"com.example.reader"});
        // The version stamp of 2 tells the update which schema it meets; closing the file hands it
        // over to the app's helper.
        old.setVersion(2);
        old.close();
        // Recording the books list at version 1 lets the test see whether the update resets it.
        m_settings.set("db_version_books", 1);

        assertTrue(updateDb());

        // The assertions show that ids come from a type prefix plus the index: index 1 gives "b1"
        // for the book and "f1" for the fanfic.
        BookInfo book = new BookInfoDbHelper().get("b1");
        assertEquals("Северный ветер", book.title);
        assertEquals(1, book.downloaded);
        assertEquals(List.of("f1"), ids(new BookInfoDbHelper().getAllFanfics()));
        Book stored = new BookDbHelper().getAll(book).get(0);
        assertEquals(1, stored.getPagesCount());
        assertEquals("serif", stored.getBookViewParams().m_fontName);
        assertEquals("ветер", new BookmarkDbHelper().getAll(book).get(0).getText());
        assertEquals(1, new ApplicationDbHelper().getAll().size());
        // Migrating resets db_version_books to -1, so the book lists download again.
        assertEquals("the lists load again", -1, (int) (Integer) m_settings.get("db_version_books"));

        // A second update on the now up-to-date database must leave the value at 1.
        m_settings.set("db_version_books", 1);
        assertTrue(updateDb());
        assertEquals("an up-to-date database keeps them", 1, (int) (Integer) m_settings.get("db_version_books"));
    }

    @Test
    public void aNewerDatabaseIsKeptAndGetsTheTablesItLacks() throws Exception {
        SQLiteDatabase newer = rawDb();
        // A table the app does not define and a version stamp of 4 stand for a database newer than
        // the one the update expects.
        newer.execSQL("CREATE TABLE kept (name VARCHAR)");
        newer.execSQL("INSERT INTO kept VALUES ('row')");
        newer.setVersion(4);
        newer.close();

        // The update must still end, create the book info table so that set succeeds, and leave
        // the foreign table with its one row.
        assertTrue(updateDb());
        assertTrue(new BookInfoDbHelper().set(bookInfo("books1", "Северный ветер", 1, 0)));
        assertEquals(1, DatabaseUtils.queryNumEntries(rawDb(), "kept"));
    }
}

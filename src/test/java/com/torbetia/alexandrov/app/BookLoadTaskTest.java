/*
 * Runs BookLoadTask against the test data server and checks each outcome through a recording
 * listener. Downloaded text and XML books become pages whose marks match their chapters, and a
 * stored book is read back without formatting. Layout progress arrives in page order, a load ends
 * after its download or a cancel, and malformed or missing files report their error strings. Tasks
 * run on the thread pool, while their listener calls arrive through the main looper, which the
 * helpers idle until the end is reported.
 */
package com.torbetia.alexandrov.app;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextPaint;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookLoadTask;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BookLoadTask: download, format (cp1251 text and XML), layout, store, read back; format error. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookLoadTaskTest {
    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    @After
    public void closeDb() {
        // Closes the shared database helper after each test so no connection stays open into the
        // next one.
        LibraryApplication.getInstance().getDbHelper().close();
    }

    /**
     * Records each listener call; ended is the flag the ended helper polls, and progress collects
     * every reported page in arrival order.
     */
    static class Load implements BookLoadTask.IBookLoadListener {
        Book book;
        String error;
        boolean formatted;
        boolean ended;
        PageArray progress = new PageArray();

        public void onBookLoadBegin() {}
        public void onBookLoadEnd(Book b) { book = b; ended = true; }
        public void onBookFormatError(String e) { error = e; }
        public void onBookFormatEnd(BookInfo bi, BookViewParams vp, int size) { formatted = true; }
        public void onBookLayoutProgress(PageArray pages, int offset) { progress.addAll(pages); }
    }

    /**
     * Each call builds params with the same values; the stored-book lookups below wrap a fresh
     * copy in BookViewParams, matching what the task was given.
     */
    static ViewParams viewParams() {
        ViewParams params = new ViewParams();
        params.m_width = 648;
        params.m_height = 1000;
        params.m_fontName = "Droid Serif";
        params.m_fontSize = 18;
        params.m_textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        params.m_textPaint.setTextSize(36);
        return params;
    }

    /** A book as the data service stores it from the served file database. */
    static BookInfo served(String id, String title, String authors, String file) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.id = id;
        bookInfo.title = title;
        bookInfo.authors = authors;
        // Both files are fetched from the data server started by the class rule; fileText is left
        // unset, and the first test checks it is filled after the download.
        bookInfo.urlText = "http://127.0.0.1:8089/books/" + file;
        bookInfo.urlCover = "http://127.0.0.1:8089/covers/b1.png";
        new BookInfoDbHelper().set(bookInfo);
        return bookInfo;
    }

    /** A served book whose text file is already there, holding the given bytes. */
    static BookInfo local(String id, String title, String authors, String file, byte[] text) throws Exception {
        BookInfo bookInfo = served(id, title, authors, file);
        // The record is stored again with the file names, and the bytes are written under the same
        // name through FileManager.
        bookInfo.fileText = file;
        bookInfo.fileCover = file + ".png";
        new BookInfoDbHelper().set(bookInfo);
        try (OutputStream out = FileManager.getInstance().openFileOutputStream(file)) {
            out.write(text);
        }
        return bookInfo;
    }

    static Load load(BookInfo bookInfo) throws Exception {
        Load load = new Load();
        // Runs on AsyncTask's thread pool rather than its serial default executor.
        new BookLoadTask(bookInfo, load).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewParams());
        return ended(load);
    }

    /** Runs the main looper until the load has ended. */
    static Load ended(Load load) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so that
        // posted listener calls are delivered.
        for (int i = 0; i < 200 && !load.ended; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("load ended", load.ended);
        return load;
    }

    /** The marks in order, a PageMark as "|", a ContentMark as its text; checks the pages against them. */
    static String marksAndCheckPages(Book book) {
        String text = book.getText();
        PageArray pages = book.m_pages;
        // The pages must tile the text: the first starts at 0, each starts where the previous one
        // ends, and the last reaches at least the trimmed text's length.
        assertEquals(0, pages.get(0).b);
        for (int i = 1; i < pages.size(); ++i) {
            assertEquals("pages follow each other", pages.get(i - 1).e, pages.get(i).b);
        }
        assertTrue(pages.get(pages.size() - 1).e >= text.trim().length());
        StringBuilder marks = new StringBuilder();
        for (TextMark mark : book.getTextMarks()) {
            boolean pageStart = false;
            for (Page page : pages) {
                // Every mark has to fall on some page's start offset.
                pageStart |= page.b == mark.getOffset();
            }
            assertTrue("a page starts at mark " + mark.getOffset(), pageStart);
            if (mark instanceof ContentMark) {
                String name = ((ContentMark) mark).getText();
                assertTrue(name, text.startsWith(name, mark.getOffset()));
                // Whitespace inside a heading is collapsed to single spaces, so a heading split
                // over lines compares as one line; for example, two page marks and then a heading
                // give "|;|;" followed by the heading and ";".
                marks.append(name.trim().replaceAll("\\s+", " ")).append(';');
            } else {
                marks.append("|;");
            }
        }
        return marks.toString();
    }

    @Test
    public void formatsTextAndXmlIntoMarkedPagesStoresThemAndReadsThemBack() throws Exception {
        BookInfo north = served("books1", "Северный ветер", "Анна Белова", "b1.txt");
        Load text = load(north);
        assertNull(text.error);
        // After the download, the stored record names the local text file.
        assertNotNull(new BookInfoDbHelper().get(north).fileText);
        assertEquals("|;|;Пролог;Глава 1. Смотрительница;Глава 2. Письмо;Глава 3. Семеро;",
                marksAndCheckPages(text.book));

        Load parts = load(served("books3", "Часовщик", "Пётр Соколов", "b3.txt"));
        assertEquals("|;|;Часть первая;|;Глава 1. Мастерская;Глава 2. Заказчик;Часть вторая;|;Глава 3. Завод;Глава 4. Время;",
                marksAndCheckPages(parts.book));

        Load xml = load(served("books4", "Дом у маяка", "Мария Лесная", "b4.xml"));
        // In the XML book the first content mark is the author and title together, ahead of the
        // first page mark.
        assertEquals("Мария Лесная Дом у маяка;|;Глава 1. Новый дом;Глава 2. Тетрадь;|;Глава 3. Огонь;",
                marksAndCheckPages(xml.book));

        // stored: a second load reads it back, neither downloading nor formatting
        assertNotNull(new BookDbHelper().get(north, new BookViewParams(viewParams())));
        // Only the id is set, so the stored record and layout must be found from it alone.
        BookInfo same = new BookInfo();
        same.id = north.id;
        Load again = load(same);
        assertFalse(again.formatted);
        assertEquals(text.book.getText(), again.book.getText());
        assertEquals(text.book.getPagesCount(), again.book.getPagesCount());
        assertEquals(text.book.getBookInfo().fileText, again.book.getBookInfo().fileText);
        // Six marks: the two page marks and the four headings of the first load's string.
        assertEquals(6, again.book.getTextMarks().size());
    }

    @Test
    public void longBookReportsTheLaidOutPagesInOrder() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; ++i) {
            text.append("Строка ").append(i).append(" длинной книги, в которой несколько слов.\n");
        }
        // Six hundred lines encoded in cp1251 are written as the local text file.
        BookInfo bookInfo = local("books9", "Северный ветер", "Анна Белова", "long.txt", text.toString().getBytes("cp1251"));
        Load load = new Load();
        new BookLoadTask(bookInfo, load).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewParams());
        // The progress reaches the listener only after the whole book is laid out and stored.
        for (int i = 0; i < 200 && new BookDbHelper().get(bookInfo, new BookViewParams(viewParams())) == null; ++i) {
            Thread.sleep(50);
        }
        assertFalse(ended(load).progress.isEmpty());
        // Each reported page must start where the previous one ended, beginning at 0.
        int begin = 0;
        for (Page page : load.progress) {
            assertEquals(begin, page.b);
            begin = page.e;
        }
    }

    @Test
    public void loadEndsWhenItsDownloadEndsBeforeItWaitsAndWhenCancelled() throws Exception {
        BookInfo bookInfo = served("books2", "Тёплая гавань", "Анна Белова", "b2.txt");
        Load load = new Load();
        BookLoadTask task = new BookLoadTask(bookInfo, load);
        // Holding the task's lock keeps its thread from waiting until the download's end has come.
        synchronized (task) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewParams());
            // Polls until the download has recorded progress in bookInfo.downloaded, for at most
            // ten seconds.
            for (int i = 0; i < 200 && bookInfo.downloaded == 0; ++i) {
                Thread.sleep(50);
            }
            // The main looper is idled ten times while the lock is still held, so anything the
            // download posted is handled before the task thread can wait.
            for (int i = 0; i < 10; ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        // Once released, the task must still finish with laid-out pages instead of waiting for an
        // end that has already come.
        assertTrue(ended(load).book.getPagesCount() > 0);

        Load cancelled = new Load();
        task = new BookLoadTask(served("books3", "Часовщик", "Пётр Соколов", "b3.txt"), cancelled);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewParams());
        // Cancelled at once without interrupting; the listener must still get its end call, or
        // ended fails.
        task.cancel(false);
        ended(cancelled);
    }

    @Test
    public void malformedXmlOrUndownloadableBookGivesItsError() throws Exception {
        BookInfo bookInfo = local("books9", "Дом у маяка", "Мария Лесная", "bad.xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FictionBook><body><p>Начало</body>".getBytes("UTF-8"));
        Load load = load(bookInfo);
        assertEquals(LibraryApplication.getInstance().getString(R.string.error_book_load_format), load.error);
        assertFalse(load.formatted);
        // A failed format stores no layout.
        assertNull(new BookDbHelper().get(bookInfo, new BookViewParams(viewParams())));

        // missing.txt is expected to fail to download and give the download error string.
        load = load(served("books8", "Дом у маяка", "Мария Лесная", "missing.txt"));
        assertEquals(LibraryApplication.getInstance().getString(R.string.error_book_load_download), load.error);
        assertFalse(load.formatted);
    }
}

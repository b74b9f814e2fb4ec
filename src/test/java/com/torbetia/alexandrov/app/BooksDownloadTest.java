/*
 * Tests "download all" against a server that serves a temporary copy of the data folder with
 * books/b4.xml left out, so one of the four books fails. The server starts on port 8089 before the
 * class runs and stops afterwards, and the root property is cleared. The single test unlocks the
 * download button with a promo code and downloads. It checks the progress dialog, the stored files
 * byte for byte against the copy, the failure toast, and the bookshelf tabs, sorting and read
 * marking. It then restores the missing file and downloads again. confirm and tabs are shared
 * helpers, and list inspection and reset come from LibraryListsTest.
 */
package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.library.activities.*;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment.FragmentType;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import server.DataServer;

import static com.torbetia.alexandrov.app.LibraryListsTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** Download all from a copy of the served folder that lacks the text of DOM; the bookshelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BooksDownloadTest {
    /**
     * Shared by setup, by the test, which later copies the missing file in, and by assertServed.
     */
    private static Path s_root;

    @BeforeClass
    public static void startServer() throws Exception {
        // The directory is created under target, relative to the working directory.
        s_root = Files.createTempDirectory(Paths.get("target"), "www");
        Path served = Paths.get(DataServer.DEFAULT_ROOT);
        try (Stream<Path> files = Files.walk(served)) {
            // Files.walk visits a directory before its contents. Files.copy of a directory creates
            // an empty one, so each parent exists before its files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root is skipped because s_root already exists. endsWith compares whole path
                // components.
                if (!file.equals(served) && !file.endsWith("books/b4.xml")) {
                    Files.copy(file, s_root.resolve(served.relativize(file).toString()));
                }
            }
        }
        // The server is pointed at the copy before it starts. stopServer clears the property
        // again.
        System.setProperty(DataServer.PROPERTY_ROOT, s_root.toString());
        DataServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        DataServer.stop();
        System.clearProperty(DataServer.PROPERTY_ROOT);
    }

    @After
    public void reset() throws Exception {
        // The shared reset closes the database and drops the settings singleton. The devices node
        // is then removed from the database reference.
        new LibraryListsTest().reset();
        FirebaseDatabase.getInstance().getReference("devices").removeValue();
    }

    @Test
    public void downloadAllFetchesEveryFileReportsAFailingUrlAndTheBookshelfListsTheDownloaded() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch();
        LibraryActivity library = runner.nextUntil(LibraryActivity.class);

        // Unpromoted, the button leads to the promotion, where the test's own code is entered.
        FirebaseDatabase.getInstance().getReference("promo").child("t4").setValue("T4-CODE");
        library.findViewById(R.id.iv_download).performClick();
        PromotionActivity promotion = runner.nextUntil(PromotionActivity.class);
        ((EditText) promotion.findViewById(R.id.et_promo_code)).setText("T4-CODE");
        promotion.findViewById(R.id.btn_promo_enter).performClick();
        runner.settle();
        // This confirms the dialog shown after the code is entered; the library is then taken
        // again.
        confirm(runner);
        library = runner.nextUntil(LibraryActivity.class);

        library.findViewById(R.id.iv_download).performClick();
        // Confirming the download question returns the progress dialog.
        ProgressDialog progress = (ProgressDialog) confirm(runner);
        assertEquals(4, progress.getMax());
        // Progress reaches the maximum even though one book failed, and the dialog is no longer
        // showing, so the run has ended.
        assertEquals("the failed book counts too", 4, progress.getProgress());
        assertFalse(progress.isShowing());
        for (BookInfo bookInfo : new BookInfoDbHelper().getAllBooks()) {
            // The book whose file was left out stores neither text nor cover. Every other book
            // stores both, byte-equal to the served copy.
            if (bookInfo.title.equals(DOM)) {
                assertNull(bookInfo.fileText);
                assertNull(bookInfo.fileCover);
            } else {
                assertServed(bookInfo.urlText, bookInfo.fileText);
                assertServed(bookInfo.urlCover, bookInfo.fileCover);
                assertTrue(bookInfo.downloaded > 0);
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast must name the count, the failed title and the status.
        assertTrue(toast, toast.contains("1 of 4") && toast.contains(DOM) && toast.contains("404"));

        // The bookshelf lists the downloaded books.
        Activity bookshelf = runner.launch(new Intent(AppRunner.app(), BookshelfActivity.class));
        // The bookshelf is launched directly by intent.
        assertEquals(asList("Reading (3)", "Cycles (2)", "Read (0)"), tabs(bookshelf));
        assertEquals(new HashSet<>(asList(CHAS, SEV, TEP)), new HashSet<>(titles(bookshelf)));
        // Sorted by author the tabs list authors; back to titles, new book lists fill their rows.
        menu(bookshelf, runner, SortType.Author);
        assertEquals(asList(BEL, SOK), names(bookshelf, FragmentType.Author));
        menu(bookshelf, runner, SortType.Title);
        assertEquals(asList(asList(SEV, TEP, CHAS)), rows(bookshelf));
        // A book marked read in its menu moves to the read tab.
        bookMenu(bookshelf, runner, CHAS, R.id.mi_book_mark_read);
        assertEquals(asList("Reading (2)", "Cycles (1)", "Read (1)"), tabs(bookshelf));
        assertEquals(asList(SEV, TEP), titles(bookshelf));

        // Once served, a second run fetches the failed book alone; the library still lists all.
        Files.copy(Paths.get(DataServer.DEFAULT_ROOT, "books/b4.xml"), s_root.resolve("books/b4.xml"));
        library.findViewById(R.id.iv_download).performClick();
        assertEquals(1, ((ProgressDialog) confirm(runner)).getMax());
        for (BookInfo bookInfo : new BookInfoDbHelper().getAllBooks()) {
            assertServed(bookInfo.urlText, bookInfo.fileText);
        }
        assertEquals(asList(DOM, CHAS, TEP, SEV), titles(library));
        // After every book is stored, the download button is gone.
        assertEquals(View.GONE, library.findViewById(R.id.iv_download).getVisibility());
    }

    /** Presses the positive button of the latest dialog; returns the dialog shown after. */
    static AlertDialog confirm(AppRunner runner) throws Exception {
        // The latest dialog after settling may be a new one or, if none was shown, the same
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> tabs(Activity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); ++i) {
            // String.valueOf turns a tab without text into "null" rather than throwing.
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    private static void assertServed(String url, String fileName) throws Exception {
        // The URL's path, minus its leading slash, is resolved under s_root, so "/covers/b1.png"
        // maps to "covers/b1.png". The URL serves as the failure message.
        assertArrayEquals(url, Files.readAllBytes(s_root.resolve(URI.create(url).getPath().substring(1))),
                Files.readAllBytes(FileManager.getInstance().getFile(fileName).toPath()));
    }
}

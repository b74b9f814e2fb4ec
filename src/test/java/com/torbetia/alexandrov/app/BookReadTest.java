/*
 * Robolectric tests that walk the app's screens against a data server started once for the class,
 * then check what the screens show and what the databases store. The helpers find a shown TextView
 * by its exact text, click the nearest ancestor that has a click listener, send single key events,
 * and poll with m_runner.settle() until a condition holds. The main test is one long sequence. It
 * opens a book from the library through the preview into the reader, turns pages, bookmarks,
 * relays the book in a larger font and the night theme, reopens it and reads to the end. Each step
 * relies on the state the earlier ones stored. After every test the database is closed and the
 * settings singleton is dropped.
 */
package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetia.alexandrov.app.activities.AppBookPreviewActivity;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.widget.read.MeasurePageView;
import com.torbetia.alexandrov.library.widget.read.PageView;
import com.torbetia.alexandrov.library.widget.read.ReadPageTextView;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A served book from the library list through the preview into the reader, and reading it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookReadTest {
    /**
     * One runner per test instance. until and openReader settle it between checks, and each
     * activity a test reaches is taken from it with next or nextUntil.
     */
    private final AppRunner m_runner = new AppRunner();

    /**
     * A class rule, so it must be static: the server comes from AppRunner.dataServer() and serves
     * every test in the class.
     */
    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    /** Also drops the settings singleton, which would outlive the test's application. */
    @After
    public void closeDb() {
        // @After runs even when a test fails, so the next test never finds this test's database
        // still open.
        LibraryApplication.getInstance().getDbHelper().close();
        // The field is set by name through reflection, so the next access builds a fresh settings
        // manager.
        ReflectionHelpers.setStaticField(SettingsManager.class, "m_instance", null);
    }

    /**
     * Depth-first, parent before children. It returns the first TextView that is shown and whose
     * text equals the whole string, or null. Buttons are TextViews, so "+" can match a button.
     */
    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // A view that is not a group gets no iterations. Hidden groups are still walked, but
        // nothing inside them passes isShown, which checks the ancestors too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shown(Activity activity, String text) {
        // Only the activity's own window is searched from its decor view. Text in a separate
        // dialog or popup window is not found.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static void click(View view) {
        // Precondition: the text must sit inside some ancestor that has a click listener. The
        // climb has no other stop.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void key(Activity activity, int code, int action) {
        // The constructor takes the action first, then the code. One call sends one event, so a
        // press is either a down or an up, never both.
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // Up to 15 settles, stopping early once the condition holds. The condition is called once
        // more for the assertion. If it first holds after 3 settles, the loop stops at i = 3; if
        // it is still false after 15, the test fails here.
        for (int i = 0; i < 15 && !condition.call(); ++i) {
            m_runner.settle();
        }
        assertTrue(condition.call());
    }

    /** The reader started from the preview, once it shows the page it opens at. */
    private BookReadActivity openReader(AppBookPreviewActivity preview, final int position) throws Exception {
        preview.findViewById(R.id.btn_preview_read).performClick();
        m_runner.settle();
        final BookReadActivity read = (BookReadActivity) m_runner.next();
        // The label is one-based. Position 0 of 40 pages must read "1 / 40", and position 2 must
        // read "3 / 40".
        until(() -> shown(read, (position + 1) + " / " + read.m_book.getPagesCount()));
        return read;
    }

    @Test
    public void readsServedBookFromTheLibrary() throws Exception {
        m_runner.launch();
        // nextUntil skips to the first activity of that class, so the main screen has to be taken
        // before the library it leads to.
        MainActivity main = m_runner.nextUntil(MainActivity.class);
        LibraryActivity library = m_runner.nextUntil(LibraryActivity.class);
        click(find(library.getWindow().getDecorView(), "Северный ветер"));
        m_runner.settle();
        AppBookPreviewActivity preview = (AppBookPreviewActivity) m_runner.next();
        assertTrue(shown(preview, "Хроники Приозёрья, book 1"));

        // read downloads the book
        final BookReadActivity read = openReader(preview, 0);
        // A stored file name shows that opening the reader downloaded the text.
        assertNotNull(new BookInfoDbHelper().get(read.m_book.getBookInfo()).fileText);
        // Kept so that later steps can tell the font change relaid the book into more pages.
        final int pages = read.m_book.getPagesCount();

        // forward three pages, back one: the position is stored
        for (int code : new int[] {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP}) {
            key(read, code, KeyEvent.ACTION_DOWN);
        }
        m_runner.settle();
        assertTrue(shown(read, "3 / " + pages));
        // Index 2 is the third page. Its b value must equal the offset stored for the book.
        int offset = read.m_book.m_pages.get(2).b;
        assertEquals(offset, new BookInfoDbHelper().get(read.m_book.getBookInfo()).startOffset);

        // The menu key is sent as an up event, unlike the page keys.
        key(read, KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP);
        read.findViewById(R.id.iv_read_bookmark).performClick();
        // get(0) takes the first bookmark, so this relies on the bookmark table holding only this
        // one.
        assertEquals(offset, new BookmarkDbHelper().getAll().get(0).getOffset());
        read.findViewById(R.id.iv_read_tutorial).performClick();
        m_runner.settle();
        assertTrue(read.getReadFragment() instanceof TutorialReadFragment);
        // Back leaves the tutorial fragment before the settings are opened.
        read.onBackPressed();
        m_runner.settle();

        // a larger font and the night theme: the book is laid out again, at the same text
        read.findViewById(R.id.iv_read_settings).performClick();
        m_runner.settle();
        // Twelve presses on the "+" button, then the night theme's sample.
        for (int i = 0; i < 12; ++i) {
            click(find(read.getWindow().getDecorView(), "+"));
        }
        click(find(read.findViewById(R.id.c_theme_night), "Aa"));
        read.onBackPressed();
        m_runner.settle();
        // Two backs close the settings. The until that follows waits for font size 30, a page
        // count above the earlier one, and the label of the page holding the start offset.
        read.onBackPressed();
        until(() -> read.m_book.getBookViewParams().m_fontSize == 30f && read.m_book.getPagesCount() > pages
                && shown(read, (read.m_book.getPageNumber(read.m_book.getStartOffset()) + 1) + " / " + read.m_book.getPagesCount()));
        // The relayout keeps the same start offset, so the reader still opens at the same text.
        assertEquals(offset, read.m_book.getStartOffset());
        // The pager's background must equal index 3 of readPageBack.
        assertEquals(LibraryApplication.getInstance().getResources().getIntArray(R.array.readPageBack)[3],
                ((ColorDrawable) read.findViewById(R.id.pager).getBackground()).getColor());

        // leave and reopen at the same page, then read to the end: the bookshelf lists it as read
        final int position = read.getReadFragment().getCurrentPosition();
        // Up to three backs, since the reader may still have layers open. The assertion then
        // requires that it is finishing.
        for (int i = 0; i < 3 && !read.isFinishing(); ++i) {
            read.onBackPressed();
        }
        assertTrue(read.isFinishing());
        // The preview is still there and starts the reader again. openReader waits for the label
        // of the stored position.
        final BookReadActivity again = openReader(preview, position);
        assertEquals(position, again.getReadFragment().getCurrentPosition());
        Book book = again.m_book;
        // This loop makes count - position presses, one more than the turns to the last page. From
        // position 5 of 40 pages that is 35 presses, where 34 reach page 40.
        for (int i = position; i < book.getPagesCount(); ++i) {
            key(again, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN);
        }
        m_runner.settle();
        assertTrue(new BookInfoDbHelper().get(book.getBookInfo()).isRead());
        main.findViewById(R.id.ll_bookshelf).performClick();
        // tab_read is formatted with 1, so the tab must show one read book.
        assertTrue(shown(m_runner.nextUntil(BookshelfActivity.class), LibraryApplication.getInstance().getString(R.string.tab_read, 1)));
    }

    @Test
    public void aStoredFontNameOfNoFontStillOpensTheBook() throws Exception {
        // Stored before launch, so the reader starts with this name. openReader's wait for "1 / N"
        // is the whole check.
        LibraryApplication.getInstance().getSettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME, "Georgia");
        m_runner.launch();
        click(find(m_runner.nextUntil(LibraryActivity.class).getWindow().getDecorView(), "Северный ветер"));
        m_runner.settle();
        openReader((AppBookPreviewActivity) m_runner.next(), 0);
    }

    @Test
    public void pageAreaIsReportedOnTheMainThreadAndJustifiedWordsSitOnTheBaseline() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MeasurePageView measure = new MeasurePageView(activity);
        final Thread[] reported = {null};
        // The listener records which thread made the report.
        measure.setPageListener(viewParams -> reported[0] = Thread.currentThread());
        activity.setContentView(measure);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(1500); // the report waits a second after the last layout
        // After the real-time wait, idle() runs whatever was posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // An identity check against the main thread. It fails if the report never arrived and the
        // slot is still null.
        assertSame(Looper.getMainLooper().getThread(), reported[0]);

        // One line, left-aligned and justified: the letters start at the same height.
        int[] tops = new int[2];
        PageView.TextAlignment[] alignments = {PageView.TextAlignment.Left, PageView.TextAlignment.Justify};
        for (int i = 0; i < tops.length; ++i) {
            ReadPageTextView text = new ReadPageTextView(activity);
            text.setText("Северный ветер дул всю ночь");
            text.setAlignment(alignments[i]);
            text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            text.layout(0, 0, 600, 200);
            Bitmap bitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
            text.draw(new Canvas(bitmap));
            // Rows are scanned from the bottom up, so the last row that sets tops[i] is the
            // smallest y that has any inked pixel, the top of the letters. If the glyphs cover
            // rows 40 to 60, tops[i] ends at 40. With nothing drawn it stays 0.
            for (int y = bitmap.getHeight() - 1; y >= 0; --y) {
                for (int x = 0; x < bitmap.getWidth(); ++x) {
                    tops[i] = Color.alpha(bitmap.getPixel(x, y)) != 0 ? y : tops[i];
                }
            }
        }
        assertEquals(tops[0], tops[1]);
    }
}

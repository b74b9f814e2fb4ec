/*
 * Robolectric tests that launch the app, step through the main menu into the bookmarks, settings,
 * other-apps and promotion screens, and check both what each screen shows and what it changes in
 * the book database, the book files, the settings store and the Firebase database. Each test first
 * calls start() or startLibrary(), which stores the launched MainActivity in m_main. open() then
 * clicks a menu row on that MainActivity, so it can only follow a start. After each action the
 * test calls m_runner.settle() before it checks anything. Views are found by their shown text in
 * the decor view tree, so rows are clicked by title rather than by id. tearDown removes the promo
 * and device entries, every settings key and the database connection, so a later test does not see
 * them.
 */
package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.ApplicationsListActivity;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.DeviceUtils;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks, settings, FAQ, other apps and promotion, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuScreensTest {
    /**
     * Drives the app for this test instance: launch starts it, next and nextUntil return the
     * activities it starts in order, and settle is called after each action.
     */
    private final AppRunner m_runner = new AppRunner();
    /**
     * Set by start() on each launch and used by open() to click menu rows; it stays null until
     * start or startLibrary has run.
     */
    private MainActivity m_main;

    /**
     * The class rule from AppRunner starts the data server once, and every test in this class
     * shares it.
     */
    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    @After
    public void tearDown() {
        // The settings store and the database stand-in outlive the test's application.
        FirebaseDatabase.getInstance().getReference("promo/t6").removeValue();
        // This entry holds the accepted promo code under the device's id, as the acceptance test
        // checks through value().
        FirebaseDatabase.getInstance().getReference("devices").child(DeviceUtils.getDeviceId(AppRunner.app())).removeValue();
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        // Removes every stored key, including the start switches and the "promoted" flag that
        // tests here change.
        for (String key : new ArrayList<>(settings.getSharedPreferences().getAll().keySet()))
            settings.remove(key);
        LibraryApplication.getInstance().getDbHelper().close();
        // Resets Robolectric's AsyncTask executor, which the cancel test replaces with one that
        // never runs its tasks.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * A bookmark is made on the third page, which is pager index 2. It appears as row 1 under its
     * book's row, and clicking it reopens the reader at index 2. In edit mode the same row is then
     * selected and deleted.
     */
    @Test
    public void bookmarksMadeWhileReadingAreListedOpenedAndDeleted() throws Exception {
        BookReadActivity read = readBook(startLibrary(), "Часовщик");
        ((ViewPager) read.findViewById(R.id.pager)).setCurrentItem(2, false); // swiped to the third page
        read.findViewById(R.id.iv_read_bookmark).performClick();
        read.finish();
        // get(0) is the bookmark just made, because this test makes no other.
        Bookmark bookmark = new BookmarkDbHelper().getAll().get(0);

        // The menu is reached again through m_main, because the reader was finished.
        BookmarksListActivity bookmarks = open(R.id.ll_bookmarks, BookmarksListActivity.class);
        assertTrue(texts(bookmarks).contains(bookmark.getText()));
        ListView list = (ListView) bookmarks.findViewById(R.id.lv_bookmarks);
        assertEquals("the book's row and its bookmark", 2, list.getCount());
        // Row 0 is the book's heading row, as the count of 2 above confirms, so row 1 is the
        // bookmark.
        list.performItemClick(list.getChildAt(1), 1, 1);
        BookReadActivity reopened = m_runner.nextUntil(BookReadActivity.class);
        // The reader is settled so that the page it opens on is set before the check.
        m_runner.settle();
        assertEquals(2, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
        reopened.finish();

        // After iv_edit_enter, a row click selects the bookmark for the delete button instead of
        // opening the reader, as the empty database afterwards shows.
        bookmarks.findViewById(R.id.iv_edit_enter).performClick();
        m_runner.settle();
        list = (ListView) bookmarks.findViewById(R.id.lv_bookmarks);
        list.performItemClick(list.getChildAt(1), 1, 1);
        bookmarks.findViewById(R.id.btn_bookmarks_delete).performClick();
        m_runner.settle();
        assertTrue(new BookmarkDbHelper().getAll().isEmpty());
        assertTrue(texts(bookmarks).contains(bookmarks.getString(R.string.bookmarks_empty)));

        // Back leaves edit mode, then closes the open side panel over the list, and after the
        // screen turned, closes the screen.
        bookmarks.onBackPressed();
        m_runner.settle();
        ((DrawerLayout) bookmarks.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, so the empty-list text is still on screen.
        bookmarks.onBackPressed();
        m_runner.settle();
        assertTrue(texts(bookmarks).contains(bookmarks.getString(R.string.bookmarks_empty)));
        // recreate stands for the screen turning. On the new instance, with neither edit mode nor
        // a drawer open, back finishes it.
        bookmarks = (BookmarksListActivity) m_runner.recreate(bookmarks);
        bookmarks.onBackPressed();
        assertTrue(bookmarks.isFinishing());
    }

    /**
     * Each label click toggles its switch. open-last-book is clicked twice in total, which returns
     * it to its first state, and with it on, the start opens the last book even though
     * start-bookshelf is also on.
     */
    @Test
    public void settingsSwitchesTakeEffectOnTheNextStart() throws Exception {
        // The book is read first so that open-last-book has a book to open later.
        readBook(startLibrary(), "Часовщик").finish();
        SettingsActivity settings = open(R.id.ll_settings, SettingsActivity.class);
        click(settings, settings.getString(R.string.settings_open_last_book));
        click(settings, settings.getString(R.string.settings_start_bookshelf));

        // start() relaunches the app and returns the screen the menu routes to.
        assertTrue(start() instanceof BookshelfActivity);

        settings = open(R.id.ll_settings, SettingsActivity.class);
        click(settings, settings.getString(R.string.settings_open_last_book));
        BookReadActivity read = (BookReadActivity) start();
        assertEquals("Часовщик", ((TextView) read.findViewById(R.id.tv_read_title)).getText().toString());
    }

    @Test
    public void externalMemorySwitchMovesBookFilesAndDeleteAllLeavesNone() throws Exception {
        LibraryActivity library = startLibrary();
        downloadBook(library, "Часовщик");
        downloadBook(library, "Дом у маяка");
        List<File> files = new ArrayList<>();
        // Only books with a downloaded text file count, so two downloads give exactly 2 files.
        for (BookInfo book : new BookInfoDbHelper().getAll())
            if (book.fileText != null)
                files.add(FileManager.getInstance().getFile(book.fileText));
        assertEquals(2, files.size());

        SettingsActivity settings = open(R.id.ll_settings, SettingsActivity.class);
        // Toggling external memory moves each file into getExternalFilesDir(null) under the same
        // name.
        click(settings, settings.getString(R.string.settings_use_external_memory));
        m_runner.settle();
        for (File file : files) {
            assertFalse(file.exists());
            assertTrue(new File(settings.getExternalFilesDir(null), file.getName()).exists());
        }

        click(settings, settings.getString(R.string.settings_delete_all_books));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_runner.settle();
        // Neither the moved copy nor the old internal path may remain.
        for (File file : files)
            assertFalse(new File(settings.getExternalFilesDir(null), file.getName()).exists() || file.exists());
        String shelf = texts(open(R.id.ll_bookshelf, BookshelfActivity.class));
        assertFalse(shelf.contains("Часовщик") || shelf.contains("Дом у маяка"));
    }

    @Test
    public void cancelOfDeleteAllIsReported() throws Exception {
        downloadBook(startLibrary(), "Часовщик");
        SettingsActivity settings = open(R.id.ll_settings, SettingsActivity.class);
        // This executor drops every task, so the deletion never runs. The progress dialog
        // therefore stays at zero books when its negative button is pressed.
        ShadowPausedAsyncTask.overrideExecutor(command -> { }); // the deletion has not run yet
        click(settings, settings.getString(R.string.settings_delete_all_books));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_runner.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        m_runner.settle();
        // The toast gives the count deleted before the cancel, which is 0 here, formatted into
        // delete_books_progress.
        assertEquals(settings.getString(R.string.delete_books_progress, 0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsListShowsTheServedAppsMarksInstalledOnesAndOpensTheirStorePage() throws Exception {
        // The installed package belongs to the second of the three served apps. Its row shows the
        // iv_selected mark, and the third app's row hides it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.seapoems";
        shadowOf(AppRunner.app().getPackageManager()).installPackage(installed);
        startLibrary();
        ApplicationsListActivity apps = open(R.id.ll_book_apps, ApplicationsListActivity.class);
        String shown = texts(apps);
        for (String name : new String[] {"Сказки на ночь", "Стихи о море", "Словарь рыбака"})
            assertTrue(name, shown.contains(name));
        assertEquals(View.VISIBLE, row(apps, "Стихи о море").findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.GONE, row(apps, "Словарь рыбака").findViewById(R.id.iv_selected).getVisibility());
        click(apps, "Словарь рыбака");
        assertEquals("market://details?id=org.example.fisherdictionary",
                shadowOf(AppRunner.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void wrongOrEmptyPromoCodeIsDeclined() throws Exception {
        PromotionActivity promotion = openPromotion();
        // Both an unknown code and an empty field get the declined toast. The toast is reset after
        // each round, so the second check cannot pass on the first round's toast.
        for (String code : new String[] {"NO-SUCH-CODE", ""}) {
            enterCode(promotion, code);
            assertEquals(promotion.getString(R.string.promo_declined), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertFalse(LibraryApplication.getInstance().getSettingsManager().get("promoted", false));
    }

    @Test
    public void promoCodeWrittenByTheTestIsAcceptedOnceAndThenGone() throws Exception {
        // The code is written before the screen opens. tearDown removes it if it is still there.
        FirebaseDatabase.getInstance().getReference("promo").child("t6").setValue("T6-CODE");
        PromotionActivity promotion = openPromotion();
        enterCode(promotion, "T6-CODE");
        assertNotEquals(promotion.getString(R.string.promo_declined), ShadowToast.getTextOfLatestToast());
        assertTrue(LibraryApplication.getInstance().getSettingsManager().get("promoted", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_runner.settle();
        assertTrue(promotion.isFinishing());
        // The whole promo subtree is turned into a string, so the check holds whether the subtree
        // is now null or still holds other codes.
        assertFalse("the code is gone", String.valueOf(value("promo")).contains("T6-CODE"));
        assertEquals("T6-CODE", value("devices/" + DeviceUtils.getDeviceId(promotion)));
    }

    /** Starts the app from its launcher; returns the screen the menu opens. */
    private Activity start() throws Exception {
        m_runner.launch();
        m_main = m_runner.nextUntil(MainActivity.class);
        return m_runner.next();
    }

    private LibraryActivity startLibrary() throws Exception {
        return (LibraryActivity) start();
    }

    /**
     * menuRow is the id of a row in m_main's menu. The returned activity is the first started one
     * of the given type.
     */
    private <T extends Activity> T open(int menuRow, Class<T> type) throws Exception {
        m_main.findViewById(menuRow).performClick();
        return m_runner.nextUntil(type);
    }

    /**
     * Clicking the title starts a preview as the next activity. It is finished after the download
     * so that the library is on top again.
     */
    private void downloadBook(LibraryActivity library, String title) throws Exception {
        click(library, title);
        Activity preview = m_runner.next();
        preview.findViewById(R.id.btn_preview_download).performClick();
        m_runner.settle();
        preview.finish();
    }

    /**
     * Same steps as downloadBook, but after the download the preview's read button opens the
     * reader, and the preview is left open.
     */
    private BookReadActivity readBook(LibraryActivity library, String title) throws Exception {
        click(library, title);
        Activity preview = m_runner.next();
        preview.findViewById(R.id.btn_preview_download).performClick();
        m_runner.settle();
        preview.findViewById(R.id.btn_preview_read).performClick();
        BookReadActivity read = m_runner.nextUntil(BookReadActivity.class);
        m_runner.settle(); // the page area is measured on a one second timer
        m_runner.settle();
        return read;
    }

    private PromotionActivity openPromotion() throws Exception {
        // The di_ad view on the library screen leads to the promotion screen.
        startLibrary().findViewById(R.id.di_ad).performClick();
        return m_runner.nextUntil(PromotionActivity.class);
    }

    private void enterCode(PromotionActivity promotion, String code) throws Exception {
        ((EditText) promotion.findViewById(R.id.et_promo_code)).setText(code);
        promotion.findViewById(R.id.btn_promo_enter).performClick();
        m_runner.settle();
    }

    private Object value(String path) throws Exception {
        // A one-element array, because the anonymous listener can write only into an effectively
        // final local. It stays null if the read is cancelled or nothing arrives.
        final Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(Object.class); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // settle lets the single-value event arrive before value[0] is read.
        m_runner.settle();
        return value[0];
    }

    /** Clicks the view showing the text, or the nearest clickable parent. */
    private void click(Activity activity, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        // performClick returns false for a view that handles no click, so the loop climbs to its
        // parents. The text must be on screen, or find returns null and the loop cannot start.
        while (!view.performClick())
            view = (View) view.getParent();
        m_runner.settle();
    }

    /**
     * Climbs from the view showing the text up to the direct child of a ListView, which is that
     * text's list row.
     */
    private static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        return view;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. Unlike
     * collect, it also finds hidden views.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Joins the text of each shown TextView, each one followed by a newline, so contains checks
     * can match text within a single view.
     */
    private static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown also stops the descent into hidden groups, so texts on hidden pages or in closed
        // panels are left out.
        if (view.isShown() && view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

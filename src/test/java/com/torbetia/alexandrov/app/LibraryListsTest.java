/*
 * UI tests of the library, fanfics and side panel against the data server, plus cover loading and
 * widgets built in code. Most methods are static helpers that other test classes import. views
 * walks a tree collecting visible views with a given id, texts maps them to strings, list picks
 * the book recycler of the lowest-numbered book list, and rows takes each recycler child as a row.
 * command, menu and bookMenu click through drawer items, the list menu's controls and a book's
 * popup, then settle the runner. After each test, reset closes the database and drops the settings
 * singleton. BooksDownloadTest also calls it on a new instance.
 */
package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbetia.alexandrov.app.activities.*;
import com.torbetia.alexandrov.app.activities.FaqActivity;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.*;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.fragments.book.ListFragment.FragmentType;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.widget.*;
import com.torbetia.alexandrov.library.widget.control.*;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.ClassRule;
import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;


import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library, fanfics and side panel from the launcher against the data server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryListsTest {
    /**
     * Package-private, so BooksDownloadTest imports them statically. They are the titles and
     * authors the data server lists.
     */
    static final String DOM = "Дом у маяка", CHAS = "Часовщик", TEP = "Тёплая гавань", SEV = "Северный ветер";
    static final String BEL = "Анна Белова", LES = "Мария Лесная", SOK = "Пётр Соколов";

    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    /** Also drops the settings singleton, which would outlive the test's application. */
    @After
    public void reset() throws Exception {
        // Public and throwing, so another test class can call it on a fresh instance.
        LibraryApplication.getInstance().getDbHelper().close();
        // Plain reflection makes the static field writable, and a null instance sets it to null.
        Field instance = SettingsManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void libraryTabsListTheBooksSeriesAndAuthorsTheAppStored() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch();
        LibraryActivity library = runner.nextUntil(LibraryActivity.class);

        Set<String> stored = new HashSet<>();
        new BookInfoDbHelper().getAllBooks().forEach(bookInfo -> stored.add(bookInfo.title));
        // Four distinct titles are stored, and the book tab shows exactly those.
        assertEquals(4, stored.size());
        assertEquals(stored, new HashSet<>(titles(library)));
        // As many books in a row as the width takes, newest first.
        assertEquals(asList(asList(DOM, CHAS, TEP), asList(SEV)), rows(library));
        assertEquals(asList("Повести", "Приозёрье"), names(library, FragmentType.Series));
        assertEquals(asList(BEL, LES, SOK), names(library, FragmentType.Author));
    }

    @Test
    public void searchNarrowsAndSortAndFilterReorderAndHide() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch();
        LibraryActivity library = runner.nextUntil(LibraryActivity.class);

        // Comma-separated authors, each by its words in any case; or titles holding every word.
        library.findViewById(R.id.iv_search).performClick();
        ((EditText) library.findViewById(R.id.et_search)).setText("лесная, Соколов ");
        // The search only shows in the lists after the runner settles.
        runner.settle();
        assertEquals(asList(DOM, CHAS), titles(library));
        assertEquals(asList(LES, SOK), names(library, FragmentType.Author));
        ((EditText) library.findViewById(R.id.et_search)).setText("Маяка! дом");
        runner.settle();
        assertEquals(asList(DOM), titles(library));
        // A cycle search coming back from the preview.
        shadowOf(library).callOnActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra(BooksListActivity.PARAM_SEARCH_TEXT, "Хроники").putExtra(BooksListActivity.PARAM_SEARCH_TYPE, "Cycle"));
        runner.settle();
        assertEquals(asList(TEP, SEV), titles(library));
        // Clearing the search brings back all four books in their first order.
        library.findViewById(R.id.iv_clear).performClick();
        runner.settle();
        assertEquals(asList(DOM, CHAS, TEP, SEV), titles(library));

        menu(library, runner, SortType.Title);
        assertEquals(asList(DOM, SEV, TEP, CHAS), titles(library));
        menu(library, runner, SortType.Author);
        // Sorting by author switches the pager to index 2.
        assertEquals("the authors tab", 2, ((ViewPager) library.findViewById(R.id.pager)).getCurrentItem());
        // The book menu marks a book read; the filter hides it from every tab.
        bookMenu(library, runner, CHAS, R.id.mi_book_mark_read);
        // Only that title is read in the database.
        new BookInfoDbHelper().getAllBooks().forEach(bookInfo -> assertEquals(bookInfo.title.equals(CHAS), bookInfo.isRead()));
        // A string control selects the CheckControl whose settings key equals it.
        menu(library, runner, "hide_read_books");
        // Still by author: the books by their authors line, then title.
        assertEquals(asList(SEV, TEP, DOM), titles(library));
        assertEquals(asList(BEL, LES), names(library, FragmentType.Author));
    }

    @Test
    public void sidePanelCommandsOpenTheirScreensAndFanficsListTheirs() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch();
        MainActivity main = runner.nextUntil(MainActivity.class);
        // The first screen the main activity started, right after it.
        Activity screen = runner.next(), fanfics = null;
        int[] items = {R.id.di_applications, R.id.di_bookmarks, R.id.di_settings, R.id.di_faq, R.id.di_fanfics, R.id.di_bookshelf, R.id.di_library};
        Class<?>[] screens = {ApplicationsListActivity.class, BookmarksListActivity.class, SettingsActivity.class, FaqActivity.class,
                FanficsActivity.class, BookshelfActivity.class, LibraryActivity.class};
        for (int i = 0; i < items.length; ++i) {
            // Before each command, a screen without the side panel is swapped for a freshly
            // launched bookshelf, which has one.
            if (!(screen instanceof SidePanelTitlebarWallpaperActivity)) {
                screen = runner.launch(new Intent(AppRunner.app(), BookshelfActivity.class));
            }
            screen = command(runner, main, screen, items[i]);
            assertEquals(screens[i], screen.getClass());
            // Remembers the fanfics screen for the checks after the loop.
            fanfics = screen instanceof FanficsActivity ? screen : fanfics;
        }
        assertEquals(asList("Письмо из гавани", "Зимний привал"), titles(fanfics));
        assertEquals(asList("Кирилл Дубов", "Ольга Травина"), names(fanfics, FragmentType.Author));
        // Contact opens the app group's page, the ad item the promotion.
        screen.findViewById(R.id.di_contact).performClick();
        // The contact item's intent must carry the app group URI from resources.
        assertEquals(Uri.parse(AppRunner.app().getString(R.string.uri_app_group)), shadowOf(AppRunner.app()).getNextStartedActivity().getData());
        screen.findViewById(R.id.di_ad).performClick();
        assertEquals(PromotionActivity.class.getName(), shadowOf(AppRunner.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coversLoadWithoutACacheIdAndACancelledBlurIsNotDelivered() throws Exception {
        ImageView cover = new ImageView(AppRunner.app());
        cover.layout(0, 0, 90, 120);
        // Relative to the working directory.
        File file = new File("stubs/server/www/covers/b1.png");
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the blur request stays pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        List<Bitmap> blurred = new ArrayList<>(), plain = new ArrayList<>();
        GraphicsManager.with(AppRunner.app()).from(file).fit(cover).blur(10).into(target(blurred));
        // Polls until a task is queued, at most 100 rounds of 50 ms on the looper plus 20 ms of
        // real time.
        for (int i = 0; i < 100 && background.isEmpty(); ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // While the blur waits, a new request for the same view cancels it and is delivered.
        GraphicsManager.with(AppRunner.app()).from(file).fit(cover).into(target(plain));
        for (int i = 0; i < 100 && plain.isEmpty(); ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The held tasks run only after the plain load was delivered. The blurred target must then
        // stay empty, because the second request for the same view cancelled the first.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, plain.size());
        assertEquals(0, blurred.size());
    }

    static Target target(List<Bitmap> loaded) {
        return new Target() {
            // Failure and prepare callbacks are ignored, so a failed load leaves the list empty.
            @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { loaded.add(bitmap); }
            @Override public void onBitmapFailed(Drawable errorDrawable) { }
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };
    }

    /** The side panel's item, the list's glow, ring and sort control, built in code without attributes. */
    @Test
    public void widgetsBuiltWithoutAttributesWorkOnTheirDefaults() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DrawerItem item = new DrawerItem(activity);
        item.setText(R.string.title_bookmarks);
        item.setNew(true);
        assertEquals(activity.getString(R.string.title_bookmarks), ((TextView) item.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.iv_new).getVisibility());

        // Each view is measured, laid out and drawn at 100 by 100 pixels. The check is that none
        // of this throws.
        for (View view : new View[] {new Halo(activity), new ProgressView(activity)}) {
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 100);
            view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        }

        // On and off, the image takes the text colour.
        SortControl sort = new SortControl(activity);
        // PorterDuffColorFilter compares equal by colour and mode.
        ColorFilter textColor = new PorterDuffColorFilter(activity.getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_IN);
        for (SortType type : new SortType[] {SortType.no, SortType.Date}) {
            sort.check(type);
            assertEquals(textColor, ((ImageView) sort.findViewById(R.id.iv_image)).getColorFilter());
        }
    }

    /** Clicks a drawer item, hands the result to the main menu and follows what it starts. */
    static Activity command(AppRunner runner, MainActivity main, Activity screen, int drawerItem) throws Exception {
        // A drawer item finishes its screen. Its result code and intent go to the main activity as
        // request 0, and after a resume the next started activity is returned.
        screen.findViewById(drawerItem).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).callOnActivityResult(0, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        return runner.next();
    }

    /** Opens the list menu and clicks the sort of that type or the check of that setting. */
    static void menu(Activity activity, AppRunner runner, Object control) throws Exception {
        activity.findViewById(R.id.iv_menu).performClick();
        for (View view : children(shadowOf(AppRunner.app()).getLatestPopupWindow().getContentView())) {
            // A SortType is matched by identity and a settings key by equals. Every control that
            // matches is clicked.
            if (view instanceof SortControl ? ((SortControl) view).getSortType() == control
                    : view instanceof CheckControl && ((CheckControl) view).getSettingsKey().equals(control)) {
                view.performClick();
            }
        }
        runner.settle();
    }

    /** Picks an item of the menu of a book in the first book list. */
    static void bookMenu(Activity activity, AppRunner runner, String title, int item) throws Exception {
        // Each item with that title gets its menu clicked, and the latest popup is used, so with
        // duplicate titles the last item's popup wins.
        for (View book : views(list(activity), R.id.fl_item, new ArrayList<>())) {
            if (texts(book, R.id.tv_title).contains(title)) {
                book.findViewById(R.id.iv_menu).performClick();
            }
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is found by id and handed straight to the popup's listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        runner.settle();
    }

    /** The list of that type in the first tab that has one. */
    static ListFragment fragment(Activity activity, FragmentType type) {
        ListFragment first = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Among fragments of the type, the one with the smallest number wins. Null if there is
            // none.
            if (fragment instanceof ListFragment && ((ListFragment) fragment).getType() == type
                    && (first == null || ((ListFragment) fragment).getNumber() < first.getNumber())) {
                first = (ListFragment) fragment;
            }
        }
        return first;
    }

    static View list(Activity activity) {
        return fragment(activity, FragmentType.Book).getView().findViewById(R.id.rv_books);
    }

    static List<View> children(View group) {
        List<View> children = new ArrayList<>();
        // The view must be a ViewGroup, or the cast throws.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); ++i) {
            children.add(((ViewGroup) group).getChildAt(i));
        }
        return children;
    }

    /** The rows of the first book list, each with its titles. */
    static List<List<String>> rows(Activity activity) {
        // Each direct child of the recycler counts as one row.
        return children(list(activity)).stream().map(row -> texts(row, R.id.tv_title)).collect(Collectors.toList());
    }

    static List<String> titles(Activity activity) {
        return texts(list(activity), R.id.tv_title);
    }

    static List<String> names(Activity activity, FragmentType type) {
        return texts(fragment(activity, type).getView(), R.id.tv_name);
    }

    static List<String> texts(View view, int id) {
        return views(view, id, new ArrayList<>()).stream().map(text -> ((TextView) text).getText().toString()).collect(Collectors.toList());
    }

    static List<View> views(View view, int id, List<View> found) {
        // An INVISIBLE or GONE view prunes its whole subtree. Order is parent first, then
        // children, so texts follow layout order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view.getId() == id) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                children(view).forEach(child -> views(child, id, found));
            }
        }
        return found;
    }
}

/*
 * Measurement drives loading. The hidden page view reports an area, onPageMeasured either shows a
 * book already laid out for that area or starts a BookLoadTask, and the task reports back through
 * the IBookLoadListener methods until onBookLoadEnd shows the book. showBook builds or refreshes
 * the page adapter and sets the stored position. From then on, each page the pager selects flows
 * through onPositionChanged into the database. View-bound fields are reset in onDestroyView, while
 * the load task outlives views until onDestroy. The loaded book and toolbar visibility are kept on
 * the activity.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.ReadPagesAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookLoadTask;
import com.torbetia.alexandrov.library.widget.read.BookPager;
import com.torbetia.alexandrov.library.widget.read.MeasurePageView;

import java.util.List;

/**
 * The book itself: measures the page area, loads the book for it through BookLoadTask (download,
 * format, layout) and pages through it. A tap in the left or right third turns the page, a tap in
 * the middle shows the toolbars (bookmark, settings, tutorial, page slider); a vertical swipe at
 * the left edge changes the brightness when that setting is on. The reading position is stored
 * in the book info on every page change.
 */
public class BookReadFragment extends ReadFragment implements BookLoadTask.IBookLoadListener {

    /** Length of the page text kept as the bookmark's text. */
    private static final int BOOKMARK_TEXT_LENGTH = 100;
    /** Part of the width, at the left edge, where a vertical swipe changes the brightness. */
    private static final float BRIGHTNESS_ZONE = 0.2f;

    /**
     * Hidden view that lays out a page with the current font settings and reports the resulting
     * page area.
     */
    private MeasurePageView vMeasure;
    private BookPager vPager;
    private LinearLayout llTopBar;
    private LinearLayout llBottomBar;
    private TextView tvTitle;
    private TextView tvPageInfo;
    private SeekBar sbPage;
    private View llProgress;
    private ProgressBar pbProgress;
    private TextView tvProgress;

    /**
     * Null until showBook runs for the current view, and several methods use it as the sign that a
     * book is on screen.
     */
    private ReadPagesAdapter m_adapter = null;
    /**
     * Each measurement report is posted here, so onPageMeasured runs on the main thread after the
     * report call returns.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /** Page area measured for the current view, null until measured. */
    private ViewParams m_viewParams = null;

    /** Running load, null when none. */
    private BookLoadTask m_loadTask = null;
    /**
     * Zero until the format step reports the size. While zero, the progress bar stays
     * indeterminate and no percent is computed.
     */
    private int m_fileSize = 0;
    /**
     * Set by onBookFormatError during a load and checked in onBookLoadEnd, which then shows the
     * error instead of the book.
     */
    private String m_formatError = null;

    /** Page changes made while the pages are set up are not reading progress. */
    private boolean m_ignorePageChange = false;

    /**
     * Built with each view and cleared in onDestroyView, so dispatchTouchEvent passes touches on
     * while it is null.
     */
    private GestureDetector m_gestureDetector = null;
    /**
     * Decided on ACTION_DOWN and kept for every event of that gesture.
     */
    private boolean m_touchIgnored = false;
    /**
     * Reset on each ACTION_DOWN and set by the first scroll that qualifies, then kept for the rest
     * of the gesture.
     */
    private boolean m_brightnessSwipe = false;
    /**
     * Brightness at the start of the gesture; the swipe adds its offset to this value, not to the
     * current one.
     */
    private int m_brightnessStart = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pages restored with the fragment belong to no adapter: each view starts a new one.
        FragmentManager childFragmentManager = getChildFragmentManager();
        List<Fragment> pages = childFragmentManager.getFragments();
        if (pages != null && !pages.isEmpty()) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            for (Fragment page : pages) {
                if (page != null) {
                    transaction.remove(page);
                }
            }
            // The removal is applied right away, before onCreateView can set up a pager over these
            // pages.
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_book, container, false);

        vMeasure = (MeasurePageView)view.findViewById(R.id.v_read_measure);
        vPager = (BookPager)view.findViewById(R.id.pager);
        llTopBar = (LinearLayout)view.findViewById(R.id.ll_read_top_bar);
        llBottomBar = (LinearLayout)view.findViewById(R.id.ll_read_bottom_bar);
        tvTitle = (TextView)view.findViewById(R.id.tv_read_title);
        tvPageInfo = (TextView)view.findViewById(R.id.tv_read_page_info);
        sbPage = (SeekBar)view.findViewById(R.id.sb_read_page);
        llProgress = view.findViewById(R.id.ll_read_progress);
        pbProgress = (ProgressBar)view.findViewById(R.id.pb_read_progress);
        tvProgress = (TextView)view.findViewById(R.id.tv_read_progress);

        ImageView ivBack = (ImageView)view.findViewById(R.id.iv_read_back);
        ImageView ivBookmark = (ImageView)view.findViewById(R.id.iv_read_bookmark);
        ImageView ivSettings = (ImageView)view.findViewById(R.id.iv_read_settings);
        ImageView ivTutorial = (ImageView)view.findViewById(R.id.iv_read_tutorial);
        ivBack.setImageResource(R.drawable.ic_navigate_before_white_24px);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_activity.onBackPressed();
            }
        });
        ivBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_activity.showSettings();
            }
        });
        ivTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_activity.showTutorial();
            }
        });

        // Toolbar colors follow the page theme.
        int theme = getReadThemeIndex();
        // Both color arrays are indexed by the same theme index, so each needs an entry for every
        // theme.
        int colorBack = getResources().getIntArray(R.array.readToolbarBack)[theme];
        int colorFore = getResources().getIntArray(R.array.readToolbarFore)[theme];
        llTopBar.setBackgroundColor(colorBack);
        llBottomBar.setBackgroundColor(colorBack);
        tvTitle.setTextColor(colorFore);
        tvPageInfo.setTextColor(colorFore);
        ivBack.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
        ivBookmark.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
        ivSettings.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);
        ivTutorial.setColorFilter(colorFore, PorterDuff.Mode.SRC_IN);

        Book book = getBook();
        if (book != null) {
            tvTitle.setText(book.getBookInfo().title);
        }

        // The pager keeps no state: its pages go with the view (see onDestroyView).
        vPager.setSaveEnabled(false);
        vPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPositionChanged(position);
            }
        });

        sbPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the label follows the thumb; the page itself changes on
                // release.
                if (fromUser) {
                    updatePageInfo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (m_adapter != null) {
                    // Without an adapter no book is shown, so the release is ignored. Otherwise
                    // the jump is not animated, and onPageSelected stores the new position.
                    vPager.setCurrentItem(seekBar.getProgress(), false);
                }
            }
        });

        m_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Records the brightness at every touch down, so a later brightness swipe starts
                // from it.
                m_brightnessStart = m_activity.getBrightnessManager().getBrightness();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onSwipe(e1, e2);
                return m_brightnessSwipe;
            }
        });

        // Visibility is read back from the activity, so a recreated view keeps the toolbar state.
        setToolbarVisible(m_activity.m_toolbarVisible);
        // A load started under an earlier view may still be running, and its progress panel is
        // shown again.
        showProgress(m_loadTask != null);

        // The page area is known once the hidden page view is laid out; the report comes a second
        // after its last layout.
        vMeasure.applySettings(getContext(), getFontName(), getFontSize(), getTextAlignment());
        vMeasure.setPageListener(new MeasurePageView.IPageListener() {
            @Override
            public void onPageMeasure(final ViewParams viewParams) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageMeasured(viewParams);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is dropped before cancelling, so no report reaches a fragment whose view is
        // gone.
        vMeasure.setPageListener(null);
        vMeasure.cancel();

        // Removes the page fragments with the pager, so a new view starts with a new adapter.
        try {
            // An IllegalStateException while detaching the pages is swallowed so the teardown
            // still finishes.
            vPager.setAdapter(null);
        } catch (IllegalStateException ignore) {
        }
        // Cleared so the next view measures again and builds a fresh adapter.
        m_adapter = null;
        m_viewParams = null;
        m_gestureDetector = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The load task outlives views but not the fragment. cancel(false) does not interrupt the
        // worker thread.
        if (m_loadTask != null) {
            m_loadTask.cancel(false);
            m_loadTask = null;
            if (m_activity != null) {
                // Releases the orientation lock taken in onBookLoadBegin, since this fragment no
                // longer waits for the load end.
                m_activity.lockOrientation(false);
            }
        }

        super.onDestroy();
    }

    // ================================================================================================================
    // ReadFragment
    // ================================================================================================================

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Before the view exists or after it is destroyed, touches are passed on untouched.
        if (getView() == null || m_gestureDetector == null) {
            return false;
        }

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_brightnessSwipe = false;
            // Touches on the toolbars go to their buttons; nothing is read while loading.
            m_touchIgnored = llProgress.getVisibility() == View.VISIBLE
                || (m_activity.m_toolbarVisible && (isInside(llTopBar, motionEvent) || isInside(llBottomBar, motionEvent)));
        }
        if (m_touchIgnored) {
            return false;
        }

        // Every event of an accepted gesture, from down to up, is fed to the detector so it can
        // tell taps from scrolls.
        m_gestureDetector.onTouchEvent(motionEvent);

        // A brightness swipe is kept from the pager.
        return m_brightnessSwipe;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Until a book is shown the keys keep their normal meaning, such as changing the volume.
        if (m_adapter == null) {
            return false;
        }

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys are consumed on both down and up so the system volume stays
                // unchanged. Each down, key repeats included, turns one page.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    turnPage(1);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    turnPage(-1);
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the toolbars once, on release.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    setToolbarVisible(!m_activity.m_toolbarVisible);
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The first back press hides the toolbars.
        if (getView() != null && m_activity.m_toolbarVisible) {
            setToolbarVisible(false);
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // Once an adapter is set the pager is the source of the position; before that the base
        // class answers.
        if (m_adapter != null) {
            return vPager.getCurrentItem();
        }
        return super.getCurrentPosition();
    }

    // ================================================================================================================
    // BookLoadTask.IBookLoadListener
    // ================================================================================================================

    @Override
    public void onBookLoadBegin() {
        // Reset for each load, so a new load does not reuse the size or error of an earlier one.
        m_fileSize = 0;
        m_formatError = null;
        // A turn while loading would change the page area under the task.
        m_activity.lockOrientation(true);
        showProgress(true);
    }

    @Override
    public void onBookLoadEnd(Book book) {
        // Cleared first, so a later measurement can start a new load.
        m_loadTask = null;
        if (m_activity == null) {
            return;
        }
        m_activity.lockOrientation(false);
        showProgress(false);

        if (book == null) {
            // Out of memory.
            m_activity.showLoadErrorDialog();
            return;
        }
        if (m_formatError != null) {
            showFormatError(m_formatError);
            return;
        }

        // The book keeps the reader's book info, which holds the current position.
        Book current = getBook();
        // When the loaded book is the same book, the reader's existing info object is kept, so
        // position changes keep going to the object the reader already holds.
        if (current != null && current.getBookInfo() != null && current.getBookInfo().equals(book.getBookInfo())) {
            book.setBookInfo(current.getBookInfo());
        }
        m_activity.m_book = book;

        // With no view, the book is only stored. The next view's measurement shows it if the area
        // matches.
        if (getView() == null) {
            return;
        }
        // The page area may have changed while loading.
        if (m_viewParams != null && !book.getBookViewParams().isEqual(m_viewParams)) {
            startLoad(m_viewParams);
            return;
        }
        showBook();
    }

    @Override
    public void onBookFormatError(String error) {
        m_formatError = error;
    }

    @Override
    public void onBookFormatEnd(BookInfo bookInfo, BookViewParams viewParams, int fileSize) {
        // From here on the bar shows a percent. Because the size is now non-zero,
        // showProgress(true) keeps the bar from going back to indeterminate.
        m_fileSize = fileSize;
        showProgress(true);
    }

    @Override
    public void onBookLayoutProgress(PageArray pages, int textOffset) {
        if (m_fileSize > 0 && pbProgress != null) {
            // The long cast keeps textOffset * 100 from overflowing an int for large offsets; for
            // example, offset 250000 of size 1000000 gives 25.
            int percent = (int)((long)textOffset * 100 / m_fileSize);
            pbProgress.setIndeterminate(false);
            pbProgress.setProgress(percent);
            tvProgress.setText(getString(R.string.read_loading_progress, percent));
        }
    }

    // ================================================================================================================
    // Loading
    // ================================================================================================================

    private void onPageMeasured(ViewParams viewParams) {
        // A report that arrives after the view is gone, or after detaching, is dropped.
        if (getView() == null || !isAdded()) {
            return;
        }
        m_viewParams = viewParams;

        Book book = getBook();
        if (book == null) {
            return;
        }
        // A book already laid out for this exact area is shown without reloading, for example
        // after the view is recreated at the same size.
        if (book.getPagesCount() > 0 && book.getBookViewParams() != null && book.getBookViewParams().isEqual(viewParams)) {
            showBook();
        } else if (m_loadTask == null) {
            startLoad(viewParams);
        }
        // Otherwise the running load ends in onBookLoadEnd, which checks the area again.
    }

    private void startLoad(ViewParams viewParams) {
        // Callers reach this only with a book present, and getBook() must be non-null here.
        BookInfo bookInfo = getBook().getBookInfo();
        m_loadTask = new BookLoadTask(bookInfo, this);
        // Not on the serial executor: the load waits there for the download task it starts.
        m_loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewParams);
    }

    private void showBook() {
        Book book = getBook();

        // The position comes from the stored offset before the pager reports any change.
        int position = Math.max(book.getPageNumber(book.getStartOffset()), 0);

        // setAdapter and setCurrentItem can fire onPageSelected; the guard keeps those calls from
        // being stored as reading progress.
        m_ignorePageChange = true;
        if (m_adapter == null) {
            m_adapter = new ReadPagesAdapter(getChildFragmentManager(), book);
            vPager.setAdapter(m_adapter);
        } else {
            m_adapter.refresh(book, true);
        }
        vPager.setCurrentItem(position, false);
        m_ignorePageChange = false;
        // Pages kept from a saved state show the book as it is now.
        showPages();

        // The slider's maximum equals the pages count, one more than the last page index. With 120
        // pages, 0..119 are pages and 120 is the position onPositionChanged treats as the end of
        // the book.
        sbPage.setMax(book.getPagesCount());
        sbPage.setProgress(position);
        updatePageInfo(position);
    }

    private void showFormatError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        // The dialog cannot be dismissed without OK, and OK finishes the reader activity.
        builder.setCancelable(false)
            .setMessage(error)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (m_activity != null) {
                        m_activity.finish();
                    }
                }
            });
        builder.create().show();
    }

    private void showProgress(boolean show) {
        // Before the view exists or after it is gone there is nothing to show.
        if (llProgress == null || getView() == null) {
            return;
        }
        llProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // With a known size the bar keeps its last percent instead of resetting to indeterminate.
        if (show && m_fileSize == 0) {
            pbProgress.setIndeterminate(true);
            tvProgress.setText(R.string.read_loading);
        }
    }

    // ================================================================================================================
    // Reading
    // ================================================================================================================

    /**
     * Stores the reading position; the page after the last one marks the book as read.
     */
    private void onPositionChanged(int position) {
        // Slider and label follow every change, including changes made while setup is ignored.
        sbPage.setProgress(position);
        updatePageInfo(position);

        Book book = getBook();
        if (m_ignorePageChange || book == null) {
            return;
        }
        BookInfo bookInfo = book.getBookInfo();
        // Positions past the last page mark the book read and leave the stored start page as it
        // was.
        if (position < book.getPagesCount()) {
            book.setStartPageNumber(position);
        } else {
            bookInfo.setRead();
        }
        // The book info is written to the database on every stored page change.
        new BookInfoDbHelper().set(bookInfo);
    }

    private void updatePageInfo(int position) {
        Book book = getBook();
        if (book == null || tvPageInfo == null) {
            return;
        }
        String info = getPageInfo(position);
        // An empty page info, such as for the position after the last page, is replaced with the
        // end-of-book text.
        if (info.isEmpty()) {
            info = getString(R.string.read_book_end);
        }
        tvPageInfo.setText(info);
    }

    private void turnPage(int step) {
        if (m_adapter == null) {
            return;
        }
        int position = vPager.getCurrentItem() + step;
        // Steps outside 0..count-1 are ignored, so turning stops at either end.
        if (position >= 0 && position < m_adapter.getCount()) {
            vPager.setCurrentItem(position, true);
        }
    }

    private void onTap(MotionEvent e) {
        // While the toolbars are shown, a tap only hides them and turns no page.
        if (m_activity.m_toolbarVisible) {
            setToolbarVisible(false);
            return;
        }

        View view = getView();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = e.getRawX() - location[0];
        int width = view.getWidth();
        // The view is split into thirds: with a width of 900, x below 300 goes back, x above 600
        // goes forward, and anything between shows the toolbars.
        if (x < width / 3f) {
            turnPage(-1);
        } else if (x > width * 2f / 3f) {
            turnPage(1);
        } else {
            setToolbarVisible(true);
        }
    }

    private void onSwipe(MotionEvent e1, MotionEvent e2) {
        // The detector may report a scroll without a start event, and such a scroll is skipped.
        if (e1 == null) {
            return;
        }
        if (!m_brightnessSwipe) {
            // Checked once per gesture. A swipe must start in the left edge zone (200 px of a 1000
            // px width) and move more vertically than horizontally.
            boolean swipeBrightness = LibraryApplication.getInstance().getSettingsManager()
                .get(LibrarySettingsManager.SETTINGS_NAME_SWIPE_BRIGHTNESS, false);
            View view = getView();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float x = e1.getRawX() - location[0];
            float dx = Math.abs(e2.getRawX() - e1.getRawX());
            float dy = Math.abs(e2.getRawY() - e1.getRawY());
            m_brightnessSwipe = swipeBrightness && x < view.getWidth() * BRIGHTNESS_ZONE && dy > dx;
        }
        if (m_brightnessSwipe) {
            // A swipe over the whole height goes through the whole brightness range; up is brighter.
            float dy = e2.getRawY() - e1.getRawY();
            // The brightness is not limited here. With a height of 2000, a 500 px upward swipe (dy
            // = -500) gives 500 * 255 / 2000 = 63.75, rounded to 64, so the start value goes up by
            // 64.
            int brightness = m_brightnessStart - Math.round(dy * 255 / getView().getHeight());
            m_activity.getBrightnessManager().setBrightness(brightness);
        }
    }

    private void setToolbarVisible(boolean visible) {
        // The state is stored on the activity even when no views exist yet, so a later view picks
        // it up.
        m_activity.m_toolbarVisible = visible;
        if (llTopBar != null) {
            llTopBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            llBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void addBookmark() {
        Book book = getBook();
        if (book == null || book.getPagesCount() == 0 || m_adapter == null) {
            return;
        }
        // The current item can be one past the last page, and clamping keeps the bookmark on the
        // last real page.
        int position = Math.min(vPager.getCurrentItem(), book.getPagesCount() - 1);
        int offset = book.m_pages.get(position).b;

        // The bookmark's text is the start of the page on one line.
        CharSequence pageText = book.getPageText(position);
        String text = pageText != null ? pageText.toString().replaceAll("\\s+", " ").trim() : "";
        // The 100-character cut is applied after the whitespace is collapsed, so it counts visible
        // text.
        if (text.length() > BOOKMARK_TEXT_LENGTH) {
            text = text.substring(0, BOOKMARK_TEXT_LENGTH);
        }

        Bookmark bookmark = new Bookmark(offset, text, book.getBookInfo());
        new BookmarkDbHelper().set(bookmark);

        Toast.makeText(m_activity, R.string.read_bookmark_added, Toast.LENGTH_SHORT).show();
    }

    private static boolean isInside(View view, MotionEvent event) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Compares raw screen coordinates with the view's screen position. The left and top edges
        // count as inside, the right and bottom edges do not, and a view that is not visible never
        // contains the touch.
        return x >= location[0] && x < location[0] + view.getWidth()
            && y >= location[1] && y < location[1] + view.getHeight();
    }
}

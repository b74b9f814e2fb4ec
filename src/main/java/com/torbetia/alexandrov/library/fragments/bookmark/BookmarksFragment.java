/*
 * Turns the bookmark list of BookmarksListActivity into ListView rows. groupByBook builds m_rows,
 * and the inner BookmarksAdapter draws BookInfo rows as headers and Bookmark rows as items.
 * onCreateView creates the adapter, lets the subclass add its controls through initView, then
 * fills the rows with update(). update() can be called again at any time, and each run ends in the
 * onUpdated hook. The adapter reads m_rows directly, so the one place that replaces m_rows is
 * followed by notifyDataSetChanged.
 */
package com.torbetia.alexandrov.library.fragments.bookmark;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bookmarks of BookmarksListActivity.m_bookmarks grouped by book: a row with the book's title
 * and authors, then its bookmarks in text order. Subclasses decide what a tap on a bookmark does
 * and whether the rows carry check boxes.
 */
public abstract class BookmarksFragment extends BaseFragment
{
    /**
     * The two types let ListView recycle header and bookmark rows separately; getViewTypeCount
     * must keep returning 2 to match.
     */
    private static final int VIEW_TYPE_BOOK = 0;
    private static final int VIEW_TYPE_BOOKMARK = 1;

    /** BookInfo rows head their group; Bookmark rows follow. */
    private List<Object> m_rows = new ArrayList<>();
    /**
     * Set only between onCreateView and onDestroyView; while null, update and refreshRows return
     * at once.
     */
    private BookmarksAdapter m_adapter = null;
    private TextView tvEmpty;
    /**
     * Protected so subclasses can wire and show it; this class only sets its typeface.
     */
    protected Button btnDelete;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_bookmark_list, container, false);

        tvEmpty = (TextView) view.findViewById(R.id.tv_bookmarks_empty);
        btnDelete = (Button) view.findViewById(R.id.btn_bookmarks_delete);
        Typeface typeface = StyleManager.getInstance(inflater.getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);
        tvEmpty.setTypeface(typeface);
        btnDelete.setTypeface(typeface);

        m_adapter = new BookmarksAdapter(inflater.getContext());
        ListView listView = (ListView) view.findViewById(R.id.lv_bookmarks);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // Taps on header rows are ignored; the instanceof check also guards the cast.
                Object row = m_rows.get(position);
                if(row instanceof Bookmark)
                    onBookmarkClick((Bookmark) row);
            }
        });

        // initView runs before update, so controls a subclass sets up there already exist when
        // update calls onUpdated.
        initView(view);
        update();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // update returns early from here until a new view exists; m_rows is left as it is and
        // rebuilt then.
        m_adapter = null;

        super.onDestroyView();
    }

    /**
     * Rebuilds the rows from the activity's bookmarks; a fragment without a view waits for its
     * next onCreateView.
     */
    public void update()
    {
        BookmarksListActivity activity = getBookmarksActivity();
        // Without a view, or outside a BookmarksListActivity, nothing changes, not even m_rows.
        if(m_adapter == null || activity == null)
            return;

        // The activity's list is read at this moment; later changes to m_bookmarks show only after
        // another update.
        m_rows = groupByBook(activity.m_bookmarks);
        m_adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(m_rows.isEmpty() ? View.VISIBLE : View.GONE);

        onUpdated();
    }

    protected BookmarksListActivity getBookmarksActivity()
    {
        return getActivity() instanceof BookmarksListActivity ? (BookmarksListActivity) getActivity() : null;
    }

    /**
     * Redraws the current rows without regrouping, for changes made to the objects already in
     * m_rows, such as their checked flag.
     */
    protected void refreshRows()
    {
        if(m_adapter != null)
            m_adapter.notifyDataSetChanged();
    }

    /**
     * Sets up the controls of the subclass after the list exists.
     */
    protected void initView(View view)
    {
    }

    protected void onUpdated()
    {
    }

    protected abstract boolean isEditMode();

    protected abstract void onBookmarkClick(Bookmark bookmark);

    /**
     * Groups in one pass by book id, then emits each group as its header followed by its bookmarks
     * sorted by offset. With bookmarks A@50, B@10, A@20 (book@offset) the rows are A, A@20, A@50,
     * B, B@10.
     */
    private static List<Object> groupByBook(List<Bookmark> bookmarks)
    {
        // Books keep the order in which their first bookmark comes.
        Map<String, List<Bookmark>> groups = new LinkedHashMap<>();
        Map<String, BookInfo> books = new LinkedHashMap<>();
        if(bookmarks != null)
        {
            for(Bookmark bookmark : bookmarks)
            {
                BookInfo bookInfo = bookmark.getBookInfo();
                // Bookmarks with no book all share one key and so fall into one group.
                String id = bookInfo != null ? bookInfo.getId() : "";
                List<Bookmark> group = groups.get(id);
                if(group == null)
                {
                    group = new ArrayList<>();
                    groups.put(id, group);
                    // The BookInfo of a group's first bookmark becomes its header, even when later
                    // bookmarks of the same id hold other objects.
                    books.put(id, bookInfo);
                }
                group.add(bookmark);
            }
        }

        List<Object> rows = new ArrayList<>();
        for(Map.Entry<String, List<Bookmark>> entry : groups.entrySet())
        {
            List<Bookmark> group = entry.getValue();
            Collections.sort(group, new Comparator<Bookmark>()
            {
                @Override
                public int compare(Bookmark b1, Bookmark b2)
                {
                    // Ascending by offset; Collections.sort is stable, so equal offsets keep their
                    // order from the activity's list.
                    return b1.getOffset() < b2.getOffset() ? -1 : (b1.getOffset() == b2.getOffset() ? 0 : 1);
                }
            });
            BookInfo bookInfo = books.get(entry.getKey());
            // A group without a book gets an empty BookInfo as its header, so every group starts
            // with a non-Bookmark row and getView's cast to BookInfo holds.
            rows.add(bookInfo != null ? bookInfo : new BookInfo());
            rows.addAll(group);
        }
        return rows;
    }

    /**
     * An inner class, so it reads the fragment's m_rows and isEditMode directly.
     */
    private class BookmarksAdapter extends BaseAdapter
    {
        private Context m_context;
        private Typeface m_typefaceBook;
        private Typeface m_typefaceText;

        /**
         * The fonts are looked up once per adapter instead of on every row bind.
         */
        BookmarksAdapter(Context context)
        {
            m_context = context;
            m_typefaceBook = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_BOOK_TITLE);
            m_typefaceText = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_BOOK_AUTHOR);
        }

        @Override
        public int getCount()
        {
            return m_rows.size();
        }

        @Override
        public Object getItem(int position)
        {
            return m_rows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Anything that is not a Bookmark counts as a book header, matching the cast in
            // getView.
            return m_rows.get(position) instanceof Bookmark ? VIEW_TYPE_BOOKMARK : VIEW_TYPE_BOOK;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Only bookmark rows are enabled, so headers take no clicks.
            return m_rows.get(position) instanceof Bookmark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object row = m_rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(m_context);
            if(row instanceof Bookmark)
            {
                // ListView hands back only a view of the same type, so a recycled view has the
                // right layout; the typeface never changes and is set only on inflation.
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.item_bookmark, parent, false);
                    ((TextView) convertView.findViewById(R.id.tv_bookmark_text)).setTypeface(m_typefaceText);
                }
                Bookmark bookmark = (Bookmark) row;
                ((TextView) convertView.findViewById(R.id.tv_bookmark_text)).setText(bookmark.getText());
                CheckBox cbBookmark = (CheckBox) convertView.findViewById(R.id.cb_bookmark);
                // Visibility and check state are set on every bind because a recycled row may
                // still show another bookmark's values.
                cbBookmark.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
                cbBookmark.setChecked(bookmark.isChecked());
            }
            else
            {
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.item_bookmark_book, parent, false);
                    ((TextView) convertView.findViewById(R.id.tv_bookmark_book)).setTypeface(m_typefaceBook);
                    ((TextView) convertView.findViewById(R.id.tv_bookmark_authors)).setTypeface(m_typefaceText);
                }
                BookInfo bookInfo = (BookInfo) row;
                ((TextView) convertView.findViewById(R.id.tv_bookmark_book)).setText(bookInfo.title);
                TextView tvAuthors = (TextView) convertView.findViewById(R.id.tv_bookmark_authors);
                tvAuthors.setText(bookInfo.authors);
                // Hidden for null or empty authors and set visible again otherwise, since the row
                // may be recycled from one that hid it.
                tvAuthors.setVisibility(bookInfo.authors == null || bookInfo.authors.isEmpty() ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }
    }
}

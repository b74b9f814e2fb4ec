/*
 * Shows one author row whose name scrolls as a marquee. Tapping the row briefly flashes a pushed
 * background and shows or hides a nested list of that author's books. Subclasses must assign
 * m_adapter in their constructors, because setContent and refreshBook both forward to it and the
 * base constructor leaves it null. Whether the list is expanded is read from the book container's
 * visibility rather than stored in a field.
 */
package com.torbetia.alexandrov.library.adapters.holders.author;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class AuthorViewHolder extends LibraryViewHolder {
    /**
     * Equality, hash and ordering all use the name only, so two entries with the same name but
     * different book arrays count as equal. compareTo casts its argument, so comparing with a
     * non-Author throws ClassCastException.
     */
    public static class Author implements Comparable{
        public String name;
        public BookInfoArray bookInfos;
        public Author(@NonNull String name, @NonNull BookInfoArray bookInfos){
            this.name = name;
            this.bookInfos = bookInfos;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Author && name.equals(((Author)o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return name.compareTo(((Author)o).name);
        }
    }

    protected LibraryAdapter m_adapter;

    private LinearLayout llItem;
    private TextView tvName;
    private ImageView ivArrow;
    private LinearLayout llBooks;

    private Author m_author;

    public AuthorViewHolder(ListFragment listFragment, View view, Typeface typefaceName, ListFragment.IBookListListener bookListListener) {
        super(view);
        llItem = (LinearLayout) view.findViewById(R.id.ll_item);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        llBooks = (LinearLayout) view.findViewById(R.id.ll_books);
        tvName.setTypeface(typefaceName);
        // The original background is read once here so that the delayed runnable can restore it
        // after every pushed highlight.
        final int colorBack = WidgetUtils.getBackgroundColor(llItem);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llItem.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.itemBackPushedV0));
                // The highlight is undone after TIME_PUSH_DISPLAY_MS, but the expand or collapse
                // below happens at once without waiting for it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llItem.setBackgroundColor(colorBack);
                    }
                }, LibraryDefines.TIME_PUSH_DISPLAY_MS);
                if(isExpanded())
                    collapseBookList();
                else
                    expandBookList();
            }
        });
    }

    public void refreshBook(BookInfo bookInfo){
        m_adapter.refreshBook(bookInfo);
    }

    public void setContent(Author author){
        m_author = author;
        tvName.setText(m_author.name);
        tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvName.setSingleLine (true);
        // A limit of -1 repeats the marquee without end. The view must also be selected for the
        // marquee to scroll at all.
        tvName.setMarqueeRepeatLimit(-1);
        tvName.setSelected(true);
        // This replaces the books shown by the nested adapter on each bind, so the adapter is
        // reused across authors.
        m_adapter.setBooks(m_author.bookInfos);

        // The list collapses on every bind, so a recycled holder never keeps the expanded state of
        // the author it showed before.
        collapseBookList();
    }

    /**
     * This relies on expandBookList and collapseBookList being the only code that switches between
     * VISIBLE and GONE.
     */
    private boolean isExpanded(){
        return llBooks.getVisibility() == View.VISIBLE;
    }
    private void expandBookList(){
        ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
        llBooks.setVisibility(View.VISIBLE);
    }
    private void collapseBookList(){
        llBooks.setVisibility(View.GONE);
        ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
    }
}
